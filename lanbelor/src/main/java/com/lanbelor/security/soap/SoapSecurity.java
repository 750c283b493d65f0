package com.lanbelor.security.soap;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Adds WS-Security header content (timestamp, SAML token) to SOAP 1.2 envelopes held as DOM
 * documents, and converts between SOAP messages and such documents.
 */
public class SoapSecurity {
	public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/**
	 * Parses the message into a namespace-aware DOM document.
	 */
	public static Document toDocument(SOAPMessage msg) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			msg.writeTo(out);
			return new XmlReader().read(new ByteArrayInputStream(out.toByteArray()));
		} catch (SOAPException | IOException | SAXException | ParserConfigurationException e) {
			throw new IllegalArgumentException("Unable to convert the SOAP message into a document", e);
		}
	}

	/**
	 * Builds a SOAP 1.2 message from the envelope document.
	 */
	public static SOAPMessage toSoap(Document doc) throws SOAPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", "application/soap+xml; charset=utf-8");
		try {
			new XmlSerializer().serialize(doc, out);
			SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(headers,
					new ByteArrayInputStream(out.toByteArray()));
			msg.saveChanges();
			return msg;
		} catch (IOException e) {
			throw new SOAPException("Unable to convert the document into a SOAP message", e);
		}
	}

	/**
	 * Adds a wsu:Timestamp, created now and expiring after the given seconds, to wsse:Security.
	 */
	public void addTimestamp(Document doc, int seconds) {
		Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		Element ts = doc.createElementNS(WSU, "wsu:Timestamp");
		ts.appendChild(doc.createElementNS(WSU, "wsu:Created")).setTextContent(now.toString());
		ts.appendChild(doc.createElementNS(WSU, "wsu:Expires")).setTextContent(now.plusSeconds(seconds).toString());
		security(doc).appendChild(ts);
	}

	/**
	 * Adds the assertion to wsse:Security: a copy of its DOM when it has one, so that its
	 * signature stays verifiable, else its marshalled form.
	 */
	public void addSamlToken(Document doc, Assertion assertion) throws SoapSecurityException {
		Element dom = assertion.getDOM();
		try {
			if (dom == null)
				dom = SAML2Utils.toElement(assertion);
		} catch (GeneralSAMLException e) {
			throw new SoapSecurityException("Unable to marshal the assertion", e);
		}
		security(doc).appendChild(doc.importNode(dom, true));
	}

	/**
	 * The envelope's wsse:Security header, created (with the header) when missing.
	 */
	private static Element security(Document doc) {
		Element env = doc.getDocumentElement();
		String ns = env.getNamespaceURI();
		Element header = child(env, ns, "Header");
		if (header == null) {
			header = doc.createElementNS(ns, env.getPrefix() == null ? "Header" : env.getPrefix() + ":Header");
			env.insertBefore(header, env.getFirstChild());
		}
		Element sec = child(header, WSSE, "Security");
		if (sec == null)
			sec = (Element) header.appendChild(doc.createElementNS(WSSE, "wsse:Security"));
		return sec;
	}

	private static Element child(Element parent, String ns, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}
}
