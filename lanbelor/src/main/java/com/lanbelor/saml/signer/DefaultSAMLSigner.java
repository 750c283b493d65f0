package com.lanbelor.saml.signer;

import com.lanbelor.saml.SAML2Utils;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.SignableXMLObject;
import org.w3c.dom.Element;

/**
 * Signs SAML objects: enveloped XML signature, exclusive c14n, RSA-SHA1, with the signing
 * certificate in KeyInfo.
 */
public class DefaultSAMLSigner {
	private final ArchiveLogMessage l;

	public DefaultSAMLSigner(ArchiveLogMessage l) {
		this.l = l;
		SAML2Utils.bootstrap();
	}

	/**
	 * A KeyInfo holding the certificate as X509Data/X509Certificate.
	 */
	public KeyInfo generateKeyInfo(X509Certificate cert) throws CertificateEncodingException {
		KeyInfo ki = SAML2Utils.build(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfoHelper.addCertificate(ki, cert);
		return ki;
	}

	/**
	 * A signature to be computed with the key, carrying the KeyInfo.
	 */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey key) {
		Signature s = SAML2Utils.build(Signature.DEFAULT_ELEMENT_NAME);
		s.setSigningCredential(SecurityHelper.getSimpleCredential(cert, key));
		s.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		s.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		s.setKeyInfo(keyInfo);
		return s;
	}

	/**
	 * Attaches the signature to the object (unless it is attached), marshals it and computes the signature on that DOM.
	 *
	 * @return the signed element
	 */
	public Element signAndConvert(SignableXMLObject o, Signature s) throws GeneralSAMLException {
		if (o.getSignature() != s)
			o.setSignature(s);
		Element e = SAML2Utils.toElement(o);
		try {
			Signer.signObject(s);
		} catch (SignatureException ex) {
			throw new GeneralSAMLException("Unable to sign " + o.getElementQName(), ex);
		}
		if (l != null && l.shouldLogFinest())
			l.addFinest("Signed " + o.getElementQName());
		return e;
	}
}
