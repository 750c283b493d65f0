package com.lanbelor.xacml.utils;

/**
 * Failure while building or reading the XACML objects of a policy or decision exchange.
 */
public class XACMLUtilsException extends Exception {
	private static final long serialVersionUID = 1L;

	public XACMLUtilsException(String message) {
		super(message);
	}

	public XACMLUtilsException(Throwable cause) {
		super(cause);
	}
}
