package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;

import java.util.UUID;

import org.opensaml.common.SAMLVersion;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;

/**
 * Creates the XACML 2.0 SAML policy query that a policy selector fills in.
 */
public class XACMLPolicyQuery {

	/**
	 * @return a new, empty xacml-samlp:XACMLPolicyQuery with a fresh ID and Version 2.0
	 * @throws IllegalStateException if OpenSAML cannot be bootstrapped
	 */
	public XACMLPolicyQueryType createPolicyQuery() {
		XACMLPolicyQueryType query = SAML2Utils.build(XACMLPolicyQueryType.DEFAULT_ELEMENT_NAME_XACML20);
		query.setID("_" + UUID.randomUUID());
		query.setVersion(SAMLVersion.VERSION_20);
		return query;
	}
}
