/*
 * Compares the WS-Addressing headers of a request and its response: matchRequestResponse reads the
 * request's MessageID and the response's RelatesTo through header, and throws a
 * SoapAddressingException when either is missing or the two differ.
 */
package com.lanbelor.soap.util;

import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapAddressingException;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

/**
 * WS-Addressing checks on SOAP messages.
 */
public class SoapManipulation {
	/**
	 * Checks that the response's wsa:RelatesTo names the request's wsa:MessageID.
	 */
	public void matchRequestResponse(SOAPMessage request, SOAPMessage response) throws SoapAddressingException,
			SOAPException {
		String id = header(request, "MessageID");
		String relatesTo = header(response, "RelatesTo");
		// A missing request id is reported before a missing RelatesTo, so a pair lacking both
		// fails on the request.
		if (id == null)
			throw new SoapAddressingException("The request has no wsa:MessageID");
		if (relatesTo == null)
			throw new SoapAddressingException("The response has no wsa:RelatesTo");
		if (!id.equals(relatesTo))
			throw new SoapAddressingException("The response relates to " + relatesTo + ", not to " + id);
	}

	private static String header(SOAPMessage msg, String name) throws SOAPException {
		SOAPHeader header = msg.getSOAPHeader();
		if (header == null)
			return null;
		Iterator<?> it = header.getChildElements(new QName(SoapMessageCreator.WSA, name));
		// Only the first matching child counts, and its text is trimmed, so " urn:uuid:a " equals
		// "urn:uuid:a"; a message without a header yields null.
		return it.hasNext() ? ((Node) it.next()).getTextContent().trim() : null;
	}
}
