package com.lanbelor.ws.trust.client;

/**
 * Raised when a WS-Trust request fails or the STS refuses it.
 */
public class RequestSecurityTokenException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestSecurityTokenException(String message) {
		super(message);
	}

	public RequestSecurityTokenException(Throwable cause) {
		super(cause);
	}
}
