package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;
import java.util.List;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.profile.saml.XACMLAuthzDecisionStatementType;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/**
 * Reads a PDP's SAML answer: its signatures, its assertions and their authorization decision statement.
 */
public class XACMLAuthorizationResponse {
	private final ArchiveLogMessage l;

	public XACMLAuthorizationResponse(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * Every assertion must be signed by one of the trusted certificates, and so must the response if it is signed.
	 */
	public void validateSignature(Response response, X509Certificate[] trusted) throws ValidationException {
		DefaultSignatureValidator validator = new DefaultSignatureValidator(l);
		if (response.getSignature() != null)
			validator.validate(response.getSignature(), trusted);
		for (Assertion a : response.getAssertions()) {
			if (a.getSignature() == null)
				throw new ValidationException("Assertion " + a.getID() + " is not signed");
			validator.validate(a.getSignature(), trusted);
		}
	}

	public List<Assertion> getAssertionsList(Response response) {
		return response.getAssertions();
	}

	/**
	 * @return the xacml-context:Response of the assertion's decision statement, null if it holds none
	 */
	public ResponseType getXACMLDecisionResponseObject(Assertion assertion) {
		XACMLAuthzDecisionStatementType stmt = decisionStatement(assertion);
		return stmt == null ? null : stmt.getResponse();
	}

	/**
	 * @return the assertion's xacml-saml:XACMLAuthzDecisionStatement as DOM
	 */
	public Element getXACMLDecisionStatement(Assertion assertion) throws GeneralSAMLException, XACMLUtilsException {
		XACMLAuthzDecisionStatementType stmt = decisionStatement(assertion);
		if (stmt == null)
			throw new XACMLUtilsException("No XACMLAuthzDecisionStatement found");
		return stmt.getDOM() != null ? stmt.getDOM() : SAML2Utils.toElement(stmt);
	}

	private XACMLAuthzDecisionStatementType decisionStatement(Assertion assertion) {
		for (Statement s : assertion.getStatements())
			if (s instanceof XACMLAuthzDecisionStatementType)
				return (XACMLAuthzDecisionStatementType) s;
		return null;
	}
}
