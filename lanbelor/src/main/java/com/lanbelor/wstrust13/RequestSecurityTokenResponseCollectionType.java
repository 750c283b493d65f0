/*
 * JAXB binding of a collection of token responses, held in one list.
 */
package com.lanbelor.wstrust13;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * wst:RequestSecurityTokenResponseCollection: one or more wst:RequestSecurityTokenResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenResponseCollectionType")
public class RequestSecurityTokenResponseCollectionType {
	/**
	 * Marked required, so the element is expected at least once; the list starts empty and never
	 * null.
	 */
	@XmlElement(name = "RequestSecurityTokenResponse", required = true)
	protected List<RequestSecurityTokenResponseType> requestSecurityTokenResponse = new ArrayList<RequestSecurityTokenResponseType>();

	/**
	 * Returns the live list, so adding to it changes this object.
	 */
	public List<RequestSecurityTokenResponseType> getRequestSecurityTokenResponse() {
		return requestSecurityTokenResponse;
	}
}
