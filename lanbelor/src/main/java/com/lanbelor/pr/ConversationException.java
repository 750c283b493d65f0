package com.lanbelor.pr;

/**
 * A conversation with the policy repository failed.
 */
public class ConversationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConversationException(String message) {
		super(message);
	}

	public ConversationException(Throwable cause) {
		super(cause);
	}
}
