/*
 * Plain mutable holder: both maps start empty, and the getters return the live maps, so callers
 * can add entries in place instead of calling a setter.
 */
package com.lanbelor.pr;

import java.util.HashMap;

import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.w3c.dom.Element;

/**
 * The policies and policy sets of an update, by id, with the SAML assertion that authenticates it.
 */
public class UpdatablePolicies {
	private Element assertion;
	private HashMap<String, PolicyType> policyMap = new HashMap<String, PolicyType>();
	private HashMap<String, PolicySetType> policySetMap = new HashMap<String, PolicySetType>();

	public Element getAssertion() {return assertion;}

	public void setAssertion(Element assertion) {this.assertion = assertion;}

	public HashMap<String, PolicyType> getPolicyMap() {return policyMap;}

	/**
	 * Replaces the whole map; a null argument makes the getter return null rather than an empty
	 * map.
	 */
	public void setPolicyMap(HashMap<String, PolicyType> policyMap) {this.policyMap = policyMap;}

	public HashMap<String, PolicySetType> getPolicySetMap() {return policySetMap;}

	public void setPolicySetMap(HashMap<String, PolicySetType> policySetMap) {this.policySetMap = policySetMap;}
}
