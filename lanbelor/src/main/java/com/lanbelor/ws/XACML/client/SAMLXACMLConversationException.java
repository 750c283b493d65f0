package com.lanbelor.ws.XACML.client;

import com.lanbelor.pr.ConversationException;

/**
 * A SAML/XACML conversation with the policy repository failed or was refused.
 */
public class SAMLXACMLConversationException extends ConversationException {
	private static final long serialVersionUID = 1L;

	public SAMLXACMLConversationException(String message) {
		super(message);
	}

	public SAMLXACMLConversationException(Throwable cause) {
		super(cause);
	}
}
