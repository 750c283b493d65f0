/*
 * Holds the WS-Trust 1.3 namespace and creates the request and response types, plus the
 * RequestType and TokenType elements as JAXBElements, for JAXB contexts built on this package.
 */
package com.lanbelor.wstrust13;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the WS-Trust types and elements; it also makes the response types known to a context
 * built for this package.
 */
@XmlRegistry
public class ObjectFactory {
	/**
	 * WSTrustClient uses this namespace for its elements and as the prefix of its action, request
	 * type and status URIs.
	 */
	public static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	public RequestSecurityTokenType createRequestSecurityTokenType() {
		return new RequestSecurityTokenType();
	}

	public RequestSecurityTokenResponseType createRequestSecurityTokenResponseType() {
		return new RequestSecurityTokenResponseType();
	}

	public RequestSecurityTokenResponseCollectionType createRequestSecurityTokenResponseCollectionType() {
		return new RequestSecurityTokenResponseCollectionType();
	}

	/**
	 * Registering this declaration lets a lax any list turn wst:RequestType into a
	 * JAXBElement<String>.
	 */
	@XmlElementDecl(namespace = WST, name = "RequestType")
	public JAXBElement<String> createRequestType(String value) {
		return new JAXBElement<String>(new QName(WST, "RequestType"), String.class, value);
	}

	@XmlElementDecl(namespace = WST, name = "TokenType")
	public JAXBElement<String> createTokenType(String value) {
		return new JAXBElement<String>(new QName(WST, "TokenType"), String.class, value);
	}
}
