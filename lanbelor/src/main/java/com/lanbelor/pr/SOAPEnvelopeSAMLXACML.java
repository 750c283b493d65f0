package com.lanbelor.pr;

import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.ws.XACML.client.SAMLXACML2Sender;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.UUID;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Sends a SAML/XACML request (a policy query or an authorization decision query) in a SOAP 1.2
 * envelope with WS-Addressing headers, and returns the answer.
 */
public class SOAPEnvelopeSAMLXACML {
	/** SOAP action of the SAML SOAP binding. */
	private static final String ACTION = "http://www.oasis-open.org/committees/security";

	/** The request message last sent, for matching the answer against it. */
	public SOAPMessage newMsg;

	/**
	 * @param url the address of the service
	 * @param payload the SOAP body's content, copied into the message
	 * @return the answer
	 * @throws XACMLPolicyException if the message cannot be built, sent, or is answered by a fault
	 */
	public SOAPMessage send(String url, Element payload, ArchiveLogMessage l) throws XACMLPolicyException {
		try {
			SoapParameter parameter = new SoapParameter(new SoapEndpoint(url, "SOAP 1.2 Protocol"), ACTION,
					"urn:uuid:" + UUID.randomUUID(), null, null, null);
			newMsg = new SoapMessageCreator().createSoap(parameter, new XmlReader().read(payload));
			return new SAMLXACML2Sender().send(newMsg, url, l);
		} catch (Exception e) {
			throw new XACMLPolicyException(e);
		}
	}
}
