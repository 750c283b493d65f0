/*
 * Builds one SAML 2 assertion from OpenSAML objects, then signs it with a certificate and key. The
 * signing goes through DefaultSAMLSigner, which also marshals the assertion into the DOM element
 * that is returned. The log is optional, and every use of it checks for null first.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

/**
 * Issues signed XUA identity assertions.
 */
public class XUASignedTokenIssuer {
	/** Name of the attribute carrying the subject's role */
	public static final String ROLE_ATTRIBUTE = "urn:oasis:names:tc:xacml:2.0:subject:role";

	/**
	 * May be null; it is also passed on to the signer.
	 */
	private final ArchiveLogMessage l;

	public XUASignedTokenIssuer(ArchiveLogMessage l) {
		this.l = l;
		// The private build helper below reads the builder factory directly, without
		// bootstrapping, so it depends on this call having run.
		SAML2Utils.bootstrap();
	}

	/**
	 * Builds and signs a saml2:Assertion for the subject: Issuer, Subject/NameID (with the name
	 * qualifier), Conditions valid from now for validitySeconds with the audiences, an
	 * AuthnStatement and, when subjectRole is not null, an AttributeStatement with the role.
	 *
	 * @return the signed assertion element
	 */
	public Element createXUAToken(String issuer, String subject, String subjectRole, String nameQualifier,
			int validitySeconds, X509Certificate cert, PrivateKey key, String[] audiences)
			throws GeneralSAMLException, SignatureException {
		// One instant serves as the issue instant, NotBefore and the authentication instant, so
		// the three timestamps in the token match exactly.
		DateTime now = new DateTime();
		Assertion a = SAML2Utils.build(Assertion.DEFAULT_ELEMENT_NAME);
		// The underscore prefix keeps the ID a valid xs:ID, which cannot start with a digit; a
		// random UUID can.
		a.setID("_" + UUID.randomUUID());
		a.setIssueInstant(now);
		Issuer iss = SAML2Utils.build(Issuer.DEFAULT_ELEMENT_NAME);
		iss.setValue(issuer);
		a.setIssuer(iss);

		NameID nameId = SAML2Utils.build(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setValue(subject);
		nameId.setNameQualifier(nameQualifier);
		Subject sub = SAML2Utils.build(Subject.DEFAULT_ELEMENT_NAME);
		sub.setNameID(nameId);
		a.setSubject(sub);

		Conditions c = SAML2Utils.build(Conditions.DEFAULT_ELEMENT_NAME);
		c.setNotBefore(now);
		// The token expires validitySeconds after now; for example, 300 gives NotOnOrAfter five
		// minutes after NotBefore.
		c.setNotOnOrAfter(now.plusSeconds(validitySeconds));
		// With null or empty audiences, no AudienceRestriction is added, so the conditions hold
		// only the time window.
		if (audiences != null && audiences.length > 0) {
			AudienceRestriction ar = SAML2Utils.build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
			for (String uri : audiences) {
				Audience au = SAML2Utils.build(Audience.DEFAULT_ELEMENT_NAME);
				au.setAudienceURI(uri);
				ar.getAudiences().add(au);
			}
			c.getAudienceRestrictions().add(ar);
		}
		a.setConditions(c);

		AuthnContextClassRef ref = SAML2Utils.build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		ref.setAuthnContextClassRef(AuthnContext.UNSPECIFIED_AUTHN_CTX);
		AuthnContext ctx = SAML2Utils.build(AuthnContext.DEFAULT_ELEMENT_NAME);
		ctx.setAuthnContextClassRef(ref);
		AuthnStatement as = SAML2Utils.build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		as.setAuthnInstant(now);
		as.setAuthnContext(ctx);
		a.getAuthnStatements().add(as);

		if (subjectRole != null) {
			// Built with the xs:string type, so the AttributeValue is marshalled with xsi:type
			// xs:string; a plain AttributeValue builder would give an untyped element.
			XSString value = build(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			value.setValue(subjectRole);
			Attribute att = SAML2Utils.build(Attribute.DEFAULT_ELEMENT_NAME);
			att.setName(ROLE_ATTRIBUTE);
			att.getAttributeValues().add(value);
			AttributeStatement st = SAML2Utils.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
			st.getAttributes().add(att);
			a.getAttributeStatements().add(st);
		}

		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		Signature s;
		try {
			// The KeyInfo embeds the signing certificate, so a verifier can read it from the
			// token; an encoding failure is rethrown as GeneralSAMLException.
			s = signer.generateSignature(signer.generateKeyInfo(cert), cert, key);
		} catch (CertificateEncodingException e) {
			throw new GeneralSAMLException("Unable to encode the signing certificate", e);
		}
		// The signature is attached before marshalling, so it becomes part of the DOM on which
		// signAndConvert computes the digest.
		a.setSignature(s);
		// Signing happens on the marshalled DOM; any later change to the assertion object is not
		// reflected in the returned element and would break the signature.
		Element e = signer.signAndConvert(a, s);
		if (l != null && l.shouldLogFinest())
			l.addFinest("Issued the XUA token " + a.getID() + " for " + subject);
		return e;
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName name, QName type) {
		return (T) ((XMLObjectBuilder<?>) Configuration.getBuilderFactory().getBuilder(type)).buildObject(name, type);
	}
}
