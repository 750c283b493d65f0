package com.lanbelor.soap.exception;

/**
 * Raised when the peer answers with a SOAP Fault; the message is the fault reason.
 */
public class SoapFaultException extends Exception {
	private static final long serialVersionUID = 1L;

	public SoapFaultException(String message) {
		super(message);
	}
}
