/*
 * Speaks WS-Trust 1.3 to an STS over SOAP 1.2. The three public request methods all call issue,
 * which builds a wst:RequestSecurityToken with optional saml2 claims, sends it through send and
 * turns each element under wst:RequestedSecurityToken into an OpenSAML Assertion; validate builds
 * a Validate request and checks the returned status code. send adds the WS-Addressing message and
 * a wsse:UsernameToken when a user is given, posts with the "WS-TRUST" SSL handler and checks
 * RelatesTo against the request. The container and logger come from the setters and must be set
 * first; every failure leaves as a RequestSecurityTokenException.
 */
package com.lanbelor.ws.XUA.client;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.wstrust13.ObjectFactory;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WS-Trust 1.3 client of an STS: sends Issue requests authenticated by a wsse:UsernameToken
 * (password as text, as digest, or none for role requests), with role, purpose of use and extra
 * attributes as saml2:Attribute claims, and Validate requests for an assertion. Requests are SOAP
 * 1.2 with WS-Addressing headers; https URLs use the "WS-TRUST" SSL handler.
 */
public class WSTrustClient implements RequestSecurityTokenClient {
	/**
	 * The Password Type is this URI plus "#PasswordDigest" or "#PasswordText".
	 */
	private static final String TOKEN_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0";
	private static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String PURPOSE_OF_USE = "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse";

	/**
	 * Both fields are set only through the setters; issue needs both, validate needs only the
	 * logger, because it takes its STS url as an argument.
	 */
	private WSTrustConfigurationContainer container;
	private ArchiveLogMessage l;

	@Override
	public void setContainer(WSTrustConfigurationContainer container) {
		this.container = container;
	}

	@Override
	public void setLogger(ArchiveLogMessage l) {
		this.l = l;
	}

	@Override
	public Assertion[] sendRequest(String user, String password, String purposeOfUse) throws RequestSecurityTokenException {
		// Password sent as text, no role, purpose of use as the only claim.
		return issue(user, password, false, null, purposeOfUse, null);
	}

	@Override
	public Assertion[] sendRequest(String user, String role, String purposeOfUse, Element[] attributes)
			throws RequestSecurityTokenException {
		// No password is passed, so the UsernameToken holds only the Username.
		return issue(user, null, false, role, purposeOfUse, attributes);
	}

	@Override
	public Assertion[] obtainXUAToken(String user, String password, boolean isDigested) throws RequestSecurityTokenException {
		// All claim values are null, so the request carries no wst:Claims.
		return issue(user, password, isDigested, null, null, null);
	}

	@Override
	public void validate(Element assertion, URL stsUrl) throws RequestSecurityTokenException {
		if (l == null || assertion == null || stsUrl == null)
			throw new RequestSecurityTokenException("No logger, assertion or STS url passed");
		try {
			// The token type asks the STS for a status answer rather than a new token.
			Document body = newRst("Validate", ObjectFactory.WST + "/RSTR/Status");
			Element target = append(body.getDocumentElement(), ObjectFactory.WST, "wst:ValidateTarget", null);
			target.appendChild(body.importNode(assertion, true));
			// A null user means the request carries no wsse:Security header.
			Element answer = send(body, "Validate", stsUrl.toString(), null, null, false);
			NodeList codes = answer.getElementsByTagNameNS(ObjectFactory.WST, "Code");
			if (codes.getLength() == 0)
				throw new RequestSecurityTokenException("No validation status in the answer");
			// Only a first wst:Code equal to WST + "/status/valid" passes; otherwise the message
			// uses the first wst:Reason, or the code itself when there is none.
			if (!(ObjectFactory.WST + "/status/valid").equals(codes.item(0).getTextContent().trim())) {
				NodeList reasons = answer.getElementsByTagNameNS(ObjectFactory.WST, "Reason");
				throw new RequestSecurityTokenException("The assertion is not valid: "
						+ (reasons.getLength() > 0 ? reasons.item(0).getTextContent() : codes.item(0).getTextContent()));
			}
		} catch (RequestSecurityTokenException e) {
			// Rethrown as is so that it is not wrapped a second time below.
			throw e;
		} catch (Exception e) {
			throw new RequestSecurityTokenException(e);
		}
	}

	/**
	 * Sends an Issue request and returns the assertions of every wst:RequestedSecurityToken of
	 * the answer.
	 */
	private Assertion[] issue(String user, String password, boolean isDigested, String role, String purposeOfUse,
			Element[] attributes) throws RequestSecurityTokenException {
		if (container == null || l == null || user == null)
			throw new RequestSecurityTokenException("No configuration, logger or user passed");
		try {
			Document body = newRst("Issue", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
			// Claims are added only when at least one of role, purpose of use or attributes is
			// given.
			if (role != null || purposeOfUse != null || attributes != null) {
				Element claims = append(body.getDocumentElement(), ObjectFactory.WST, "wst:Claims", null);
				claims.setAttribute("Dialect", SAML2);
				// Declaring saml2 on Claims keeps the prefix bound for the attributes created and
				// imported under it.
				claims.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml2", SAML2);
				if (role != null)
					claim(claims, XUASignedTokenIssuer.ROLE_ATTRIBUTE, role);
				if (purposeOfUse != null)
					claim(claims, PURPOSE_OF_USE, purposeOfUse);
				if (attributes != null)
					for (Element a : attributes)
						claims.appendChild(body.importNode(a, true));
			}
			Element answer = send(body, "Issue", container.getSts_url(), user, password, isDigested);
			List<Assertion> found = new ArrayList<Assertion>();
			// Each element child of every RequestedSecurityToken in the answer is read into a
			// document of its own and unmarshalled; an element that is not an Assertion causes a
			// ClassCastException, which the catch below wraps.
			NodeList tokens = answer.getElementsByTagNameNS(ObjectFactory.WST, "RequestedSecurityToken");
			for (int i = 0; i < tokens.getLength(); i++)
				for (Node n = tokens.item(i).getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						found.add((Assertion) SAML2Utils.fromElement(new XmlReader().read((Element) n).getDocumentElement()));
			if (found.isEmpty())
				throw new RequestSecurityTokenException("The STS answered no assertion");
			return found.toArray(new Assertion[0]);
		} catch (RequestSecurityTokenException e) {
			throw e;
		} catch (Exception e) {
			throw new RequestSecurityTokenException(e);
		}
	}

	/**
	 * Wraps the body in a SOAP 1.2 message (with a UsernameToken when a user is given, holding the
	 * password, if any, as text or as digest), posts it and returns the answer's body element once
	 * its wsa:RelatesTo matches the request.
	 */
	private Element send(Document body, String action, String url, String user, String password, boolean isDigested)
			throws Exception {
		// Each call makes a fresh urn:uuid message id, which matchRequestResponse later compares
		// with the answer's RelatesTo; the action is WST + "/RST/Issue" or "/RST/Validate".
		SoapParameter parameter = new SoapParameter(new SoapEndpoint(url, "SOAP 1.2 Protocol"), ObjectFactory.WST + "/RST/" + action,
				"urn:uuid:" + UUID.randomUUID(), null, null, null);
		SOAPMessage request = new SoapMessageCreator().createSoap(parameter, body);
		if (user != null) {
			SOAPElement token = request.getSOAPHeader().addHeaderElement(new QName(SoapSecurity.WSSE, "Security", "wsse"))
					.addChildElement("UsernameToken", "wsse");
			token.addChildElement("Username", "wsse").addTextNode(user);
			// Digest: Base64 of SHA-1 over the nonce bytes, then the Created text, then the
			// password, each in UTF-8; the STS must hash in the same order.
			if (password != null && isDigested) {
				byte[] nonce = new byte[16];
				new SecureRandom().nextBytes(nonce);
				// After truncation, Instant.toString gives ISO-8601 UTC ending in Z, with no
				// fraction.
				String created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(nonce);
				sha1.update(created.getBytes(StandardCharsets.UTF_8));
				sha1.update(password.getBytes(StandardCharsets.UTF_8));
				token.addChildElement("Password", "wsse").addAttribute(new QName("Type"), TOKEN_PROFILE + "#PasswordDigest")
						.addTextNode(Base64.getEncoder().encodeToString(sha1.digest()));
				token.addChildElement("Nonce", "wsse").addTextNode(Base64.getEncoder().encodeToString(nonce));
				token.addChildElement("Created", "wsu", SoapSecurity.WSU).addTextNode(created);
			} else if (password != null)
				token.addChildElement("Password", "wsse").addAttribute(new QName("Type"), TOKEN_PROFILE + "#PasswordText")
						.addTextNode(password);
			// Brings the message's saved form up to date with the added header.
			request.saveChanges();
		}
		l.info("WSTrustClient send " + action + " to URI :" + url);
		// A SOAP fault answer raises a SoapFaultException, which issue and validate wrap.
		SOAPMessage response = SoapEndpoint.post(request, url, "WS-TRUST");
		new SoapManipulation().matchRequestResponse(request, response);
		// Returns the first element child of the body, skipping whitespace text nodes.
		for (Node n = response.getSOAPBody().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new RequestSecurityTokenException("Empty answer from the STS");
	}

	/** A new document holding a wst:RequestSecurityToken with the given request and token type. */
	private static Document newRst(String requestType, String tokenType) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element rst = doc.createElementNS(ObjectFactory.WST, "wst:RequestSecurityToken");
		// The wst prefix is declared explicitly so that the serialized document binds it on the
		// root.
		rst.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wst", ObjectFactory.WST);
		doc.appendChild(rst);
		// The request type becomes, for example, WST + "/Issue".
		append(rst, ObjectFactory.WST, "wst:RequestType", ObjectFactory.WST + "/" + requestType);
		append(rst, ObjectFactory.WST, "wst:TokenType", tokenType);
		return doc;
	}

	/**
	 * Creates the element in the parent's document, sets text only when it is non-null, appends it
	 * and returns it for further children.
	 */
	private static Element append(Element parent, String ns, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Adds one saml2:Attribute named name, holding a single AttributeValue.
	 */
	private static void claim(Element claims, String name, String value) {
		Element a = append(claims, SAML2, "saml2:Attribute", null);
		a.setAttribute("Name", name);
		append(a, SAML2, "saml2:AttributeValue", value);
	}
}
