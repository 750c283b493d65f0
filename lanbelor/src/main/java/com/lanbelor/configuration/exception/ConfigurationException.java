package com.lanbelor.configuration.exception;

/**
 * Raised when the configuration cannot be read or names no such implementation.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
