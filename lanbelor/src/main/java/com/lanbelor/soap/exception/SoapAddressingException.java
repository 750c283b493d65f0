package com.lanbelor.soap.exception;

/**
 * Raised when an answer does not relate to the request it should answer.
 */
public class SoapAddressingException extends Exception {
	private static final long serialVersionUID = 1L;

	public SoapAddressingException(String message) {
		super(message);
	}
}
