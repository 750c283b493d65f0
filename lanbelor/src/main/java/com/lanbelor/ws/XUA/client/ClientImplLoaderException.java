package com.lanbelor.ws.XUA.client;

/**
 * Raised when a configured client implementation cannot be loaded.
 */
public class ClientImplLoaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientImplLoaderException(String message) {
		super(message);
	}

	public ClientImplLoaderException(Throwable cause) {
		super(cause);
	}
}
