package com.lanbelor.soap;

import com.lanbelor.soap.parameter.SoapParameter;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Builds SOAP messages with WS-Addressing headers around a payload document.
 */
public class SoapMessageCreator {
	public static final String WSA = "http://www.w3.org/2005/08/addressing";

	/**
	 * Builds a message of the endpoint's protocol whose header holds wsa:MessageID (the message id,
	 * else the response message id), wsa:RelatesTo and wsa:ReplyTo when given, wsa:Action and
	 * wsa:To, and whose body holds a copy of the document element of body.
	 */
	public SOAPMessage createSoap(SoapParameter p, Document body) throws SOAPException {
		SOAPMessage msg = MessageFactory.newInstance(p.getEndpoint().getProtocol()).createMessage();
		SOAPHeader header = msg.getSOAPHeader();
		String id = p.getMessageId() != null ? p.getMessageId() : p.getResponseMessageId();
		if (id != null)
			header.addChildElement("MessageID", "wsa", WSA).addTextNode(id);
		if (p.getRelatesTo() != null)
			header.addChildElement("RelatesTo", "wsa", WSA).addTextNode(p.getRelatesTo());
		if (p.getReplyTo() != null)
			header.addChildElement("ReplyTo", "wsa", WSA).addChildElement("Address", "wsa", WSA)
					.addTextNode(p.getReplyTo());
		header.addChildElement("Action", "wsa", WSA).addTextNode(p.getAction());
		header.addChildElement("To", "wsa", WSA).addTextNode(p.getEndpoint().getAddress());
		msg.getSOAPBody().appendChild(msg.getSOAPPart().importNode(body.getDocumentElement(), true));
		msg.saveChanges();
		return msg;
	}
}
