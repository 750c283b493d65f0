/*
 * JAXB binding of a token request whose children are kept in one open list.
 */
package com.lanbelor.wstrust13;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * wst:RequestSecurityToken: any elements, known ones (RequestType, TokenType) as JAXB elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenType")
public class RequestSecurityTokenType {
	/**
	 * With lax, children that have a registered declaration, such as RequestType and TokenType,
	 * become JAXBElements; any others stay DOM Elements.
	 */
	@XmlAnyElement(lax = true)
	protected List<Object> any = new ArrayList<Object>();

	public List<Object> getAny() {
		return any;
	}
}
