package com.lanbelor.security.soap;

/**
 * Raised when a security header cannot be added to a SOAP message.
 */
public class SoapSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public SoapSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
