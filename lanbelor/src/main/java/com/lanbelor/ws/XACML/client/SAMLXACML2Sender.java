package com.lanbelor.ws.XACML.client;

import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Posts SAML/XACML SOAP messages; https addresses use the SSL handler "SAMLXACML" that
 * PolicyUtilsClient registers.
 */
public class SAMLXACML2Sender {
	/** Name of the SSL handler used for https addresses. */
	private static final String SSL_HANDLER = "SAMLXACML";

	/**
	 * @return the answer
	 * @throws SoapFaultException if the service answers with a SOAP fault
	 */
	public SOAPMessage send(SOAPMessage msg, String url, ArchiveLogMessage l) throws SOAPException, SoapFaultException, IOException {
		if (l.shouldLogFinest())
			l.addFinest("Posting a SAML/XACML message to " + url);
		return SoapEndpoint.post(msg, url, SSL_HANDLER);
	}
}
