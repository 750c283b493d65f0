package com.lanbelor.pr;

/**
 * The policy repository client could not be set up.
 */
public class PolicyUtilsException extends Exception {
	private static final long serialVersionUID = 1L;

	public PolicyUtilsException(String message) {
		super(message);
	}

	public PolicyUtilsException(Throwable cause) {
		super(cause);
	}
}
