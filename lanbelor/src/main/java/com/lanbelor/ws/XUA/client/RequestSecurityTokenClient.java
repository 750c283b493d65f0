package com.lanbelor.ws.XUA.client;

import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.net.URL;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
 * A client that obtains assertions from an STS and has it validate them. setContainer and
 * setLogger must be called before any request.
 */
public interface RequestSecurityTokenClient {
	void setContainer(WSTrustConfigurationContainer container);

	void setLogger(ArchiveLogMessage l);

	/** Asks for assertions for a user authenticated by a plain text password, for a purpose of use. */
	Assertion[] sendRequest(String user, String password, String purposeOfUse) throws RequestSecurityTokenException;

	/** Asks for assertions for a user with no password, carrying role, purpose of use and extra saml2:Attribute elements. */
	Assertion[] sendRequest(String user, String role, String purposeOfUse, Element[] attributes)
			throws RequestSecurityTokenException;

	/** Asks for assertions for a user authenticated by a password sent as text or as digest. */
	Assertion[] obtainXUAToken(String user, String password, boolean isDigested) throws RequestSecurityTokenException;

	/** Returns when the STS at the URL says the assertion is valid, else throws. */
	void validate(Element assertion, URL stsUrl) throws RequestSecurityTokenException;
}
