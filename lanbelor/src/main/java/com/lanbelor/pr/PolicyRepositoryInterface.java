package com.lanbelor.pr;

import org.w3c.dom.Element;

/**
 * The operations of a policy repository: store, replace, remove and retrieve XACML policies and policy sets.
 */
public interface PolicyRepositoryInterface {

	/** Stores the policies; the token authenticates the caller. */
	void submit(Element[] policies, Object[] authenticationToken) throws ConversationException;

	/** Removes the policies; the token authenticates the caller. */
	void discardPolicy(Element[] policy, Object[] authenticationToken) throws ConversationException;

	/** Replaces the policies held, with the assertion they carry as token. */
	void update(UpdatablePolicies policies) throws ConversationException;

	/** @return the policies with these PolicyIds */
	Element[] retrievePolicies(String[] policyIds) throws ConversationException;

	/** @return the policy sets with these PolicySetIds */
	Element[] retrievePolicySets(String[] policySetIds) throws ConversationException, UnableToRetrievePolicyException;

	/** @return the policies that apply to a XACML request */
	Element[] retrieve(Element request) throws ConversationException;

	/** @return the policies of a target */
	Element[] retrieve(Target target) throws ConversationException;
}
