package com.lanbelor.pr;

/**
 * The policy repository answered, but not with the policies asked for (e.g. an unknown id).
 */
public class UnableToRetrievePolicyException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnableToRetrievePolicyException(String message) {
		super(message);
	}

	public UnableToRetrievePolicyException(Throwable cause) {
		super(cause);
	}
}
