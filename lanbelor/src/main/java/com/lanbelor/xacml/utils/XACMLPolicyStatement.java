/*
 * Builds one signed saml2:Assertion that carries the given XACML policies and policy sets. Each
 * element is first copied into its own document and passed through PolicyUtils.workaround. It is
 * then unmarshalled and added to the statement's policy list or policy-set list. The assertion
 * gets a fresh ID, the issuer string, a validity window starting now, and at most one audience. It
 * is then signed with the given certificate and key. The logger passed to the constructor serves
 * finest-level tracing and is handed on to the signer.
 */
package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Element;

/**
 * Wraps policies into a signed SAML assertion holding one XACML policy statement, as the policy
 * repository expects them for submit, update and discard.
 */
public class XACMLPolicyStatement {
	private final ArchiveLogMessage l;

	public XACMLPolicyStatement(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * @param policies xacml:Policy or xacml:PolicySet elements; they are copied, not moved
	 * @param issuer the assertion's Issuer
	 * @param destination the only Audience of the assertion
	 * @param validitySeconds how long from now the assertion is valid
	 * @return the signed saml2:Assertion
	 */
	public Element createSignedXACMLPolicyAssertion(Element[] policies, X509Certificate cert, PrivateKey key, String issuer,
			String destination, int validitySeconds) throws XACMLUtilsException {
		// These are checked before any OpenSAML object is built. An empty array passes and gives a
		// statement that holds no policies.
		if (policies == null || cert == null || key == null)
			throw new XACMLUtilsException("No policies, certificate or private key given");
		try {
			XACMLPolicyStatementType stmt = SAML2Utils.build(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20);
			for (Element p : policies) {
				if (p == null)
					throw new XACMLUtilsException("Null policy given");
				// Copying into a new document leaves the caller's element in its own tree.
				// XmlReader also redeclares inherited namespaces on the copy, so prefixes inside
				// attribute values still resolve after unmarshalling.
				XMLObject o = SAML2Utils.fromElement(PolicyUtils.workaround(new XmlReader().read(p)).getDocumentElement());
				if (o instanceof PolicyType)
					stmt.getPolicies().add((PolicyType) o);
				else if (o instanceof PolicySetType)
					stmt.getPolicySets().add((PolicySetType) o);
				else
					throw new XACMLUtilsException("Not a XACML 2.0 Policy or PolicySet: " + p.getNodeName());
			}
			DateTime now = new DateTime();
			Assertion assertion = SAML2Utils.build(Assertion.DEFAULT_ELEMENT_NAME);
			assertion.setID("_" + UUID.randomUUID());
			assertion.setIssueInstant(now);
			Issuer is = SAML2Utils.build(Issuer.DEFAULT_ELEMENT_NAME);
			is.setValue(issuer);
			assertion.setIssuer(is);
			Conditions conditions = SAML2Utils.build(Conditions.DEFAULT_ELEMENT_NAME);
			// The same instant is used for IssueInstant and NotBefore. With validitySeconds 300
			// and now at t, NotOnOrAfter is t plus 300 seconds. Zero gives an empty window, and a
			// negative value gives one that has already ended.
			conditions.setNotBefore(now);
			conditions.setNotOnOrAfter(now.plusSeconds(validitySeconds));
			// With a null destination no AudienceRestriction is added, so the assertion names no
			// audience.
			if (destination != null) {
				AudienceRestriction ar = SAML2Utils.build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
				Audience audience = SAML2Utils.build(Audience.DEFAULT_ELEMENT_NAME);
				audience.setAudienceURI(destination);
				ar.getAudiences().add(audience);
				conditions.getAudienceRestrictions().add(ar);
			}
			assertion.setConditions(conditions);
			assertion.getStatements().add(stmt);
			if (l.shouldLogFinest())
				l.addFinest("Signing a policy assertion of " + policies.length + " policies for " + destination);
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			Signature signature = signer.generateSignature(signer.generateKeyInfo(cert), cert, key);
			assertion.setSignature(signature);
			return signer.signAndConvert(assertion, signature);
		} catch (XACMLUtilsException e) {
			throw e;
		} catch (Exception e) {
			throw new XACMLUtilsException(e);
		}
	}
}
