package com.lanbelor.pr;

/**
 * A policy query could not be built or signed.
 */
public class XACMLPolicyRetrieveException extends Exception {
	private static final long serialVersionUID = 1L;

	public XACMLPolicyRetrieveException(String message) {
		super(message);
	}

	public XACMLPolicyRetrieveException(Throwable cause) {
		super(cause);
	}
}
