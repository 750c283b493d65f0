/*
 * Stateless instance wrappers: each method delegates to the matching static conversion in
 * SoapSecurity.
 */
package com.lanbelor.security.soap.wsse11;

import com.lanbelor.security.soap.SoapSecurity;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Converts SOAP 1.2 messages to DOM documents and back.
 */
public class SoapToDocument {
	public Document toDocument(SOAPMessage msg) {
		return SoapSecurity.toDocument(msg);
	}

	public SOAPMessage toSoap(Document doc) throws SOAPException {
		return SoapSecurity.toSoap(doc);
	}
}
