package com.lanbelor.authentication;

/**
 * Raised when an assertion cannot be obtained from or validated by an STS.
 */
public class AuthenticationUtilsException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthenticationUtilsException(String message) {
		super(message);
	}

	public AuthenticationUtilsException(Throwable cause) {
		super(cause);
	}
}
