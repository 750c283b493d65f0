/*
 * Validation runs in a fixed order: argument checks, then one profile check whose failure
 * propagates at once, then the trusted certificates tried in array order. The first certificate
 * that verifies ends the call; a certificate that fails is only logged, and if none verifies a
 * single ValidationException is thrown.
 */
package com.lanbelor.saml.sign.validators;

import com.lanbelor.saml.SAML2Utils;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;

/**
 * Checks a SAML signature against the SAML signature profile and verifies it with the trusted
 * certificates; it is valid when any one of them verifies it. Certificate dates are not checked.
 */
public class DefaultSignatureValidator {
	private final ArchiveLogMessage l;

	public DefaultSignatureValidator(ArchiveLogMessage l) {
		this.l = l;
		SAML2Utils.bootstrap();
	}

	public void validate(Signature s, X509Certificate[] trusted) throws ValidationException {
		if (s == null)
			throw new ValidationException("No signature to validate");
		if (trusted == null || trusted.length == 0)
			throw new ValidationException("No trusted certificates given");
		// The profile check covers the signature's form, such as the reference and transforms,
		// before any key is tried.
		new SAMLSignatureProfileValidator().validate(s);
		for (X509Certificate cert : trusted) {
			try {
				// The credential is built from the public key alone, so a certificate's validity
				// dates and other fields play no part.
				new SignatureValidator(SecurityHelper.getSimpleCredential(cert.getPublicKey(), null)).validate(s);
				if (l != null && l.shouldLogFinest())
					l.addFinest("Signature verified with " + cert.getSubjectX500Principal());
				return;
			} catch (ValidationException e) {
				if (l != null && l.shouldLogFinest())
					l.addFinest("Signature not verified with " + cert.getSubjectX500Principal() + ": " + e.getMessage());
			}
		}
		throw new ValidationException("The signature is not verified by any trusted certificate");
	}
}
