/*
 * JAXB binding of a token response that keeps every child as untyped content.
 */
package com.lanbelor.wstrust13;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * wst:RequestSecurityTokenResponse: its child elements as DOM elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenResponseType")
public class RequestSecurityTokenResponseType {
	/**
	 * Without lax, every child stays a DOM Element, so callers walk DOM nodes.
	 */
	@XmlAnyElement
	protected List<Object> any = new ArrayList<Object>();

	public List<Object> getAny() {
		return any;
	}
}
