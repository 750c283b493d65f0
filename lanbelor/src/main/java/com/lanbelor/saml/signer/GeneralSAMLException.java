package com.lanbelor.saml.signer;

/**
 * Raised when a SAML object cannot be built, converted or signed.
 */
public class GeneralSAMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public GeneralSAMLException(String message) {
		super(message);
	}

	public GeneralSAMLException(String message, Throwable cause) {
		super(message, cause);
	}

	public GeneralSAMLException(Throwable cause) {
		super(cause);
	}
}
