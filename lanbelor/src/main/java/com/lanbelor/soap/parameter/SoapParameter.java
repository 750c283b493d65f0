package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

/**
 * The WS-Addressing values of one SOAP message. A request sets messageId; an answer sets
 * responseMessageId and relatesTo (the id of the request it answers).
 */
public class SoapParameter {
	private final SoapEndpoint endpoint;
	private final String action;
	private final String messageId;
	private final String responseMessageId;
	private final String relatesTo;
	private final String replyTo;

	public SoapParameter(SoapEndpoint endpoint, String action, String messageId, String responseMessageId,
			String relatesTo, String replyTo) {
		this.endpoint = endpoint;
		this.action = action;
		this.messageId = messageId;
		this.responseMessageId = responseMessageId;
		this.relatesTo = relatesTo;
		this.replyTo = replyTo;
	}

	public SoapEndpoint getEndpoint() {
		return endpoint;
	}

	public String getAction() {
		return action;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getResponseMessageId() {
		return responseMessageId;
	}

	public String getRelatesTo() {
		return relatesTo;
	}

	public String getReplyTo() {
		return replyTo;
	}
}
