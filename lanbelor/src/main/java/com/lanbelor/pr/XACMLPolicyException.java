package com.lanbelor.pr;

/**
 * A policy or decision exchange failed: sending, reading or checking the answer.
 */
public class XACMLPolicyException extends Exception {
	private static final long serialVersionUID = 1L;

	public XACMLPolicyException(String message) {
		super(message);
	}

	public XACMLPolicyException(Throwable cause) {
		super(cause);
	}

	public XACMLPolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
