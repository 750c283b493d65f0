package com.lanbelor.pr;

import java.io.IOException;

/**
 * A factory class, that returns the correct instance of {@link PolicySelector} subclass requested.
 *
 */
public class PolicySelectorFactory {
	public static enum PolicySelectorType {SELECT_BY_REQUEST, SELECT_BY_TARGET, SELECT_BY_POLICY_SET_ID, SELECT_BY_POLICY_ID};
    
	/**
	 * Return the calling thread's instance of the requested type
	 * 
	 * @param type The type requested
	 * @return The thread's instance asked for
	 * @throws IOException if any occurs during the instantiation
	 */
    public static PolicySelector getSelector (PolicySelectorType type) throws IOException {
    	// A null type throws NullPointerException at the switch, before the default branch is
    	// reached.
    	switch (type) {
    	    // This case and the next always end in IllegalStateException, because those
    	    // constructors throw.
    	    case SELECT_BY_REQUEST: return PolicySelectorByRequest.getInstance();
    	    case SELECT_BY_TARGET: return PolicySelectorByTarget.getInstance();
    	    case SELECT_BY_POLICY_SET_ID: return PolicySelectorByPolicySetId.getInstance();
    	    case SELECT_BY_POLICY_ID: return PolicySelectorByPolicyId.getInstance();
    	    default:
    	    	// Reached only by a constant added to the enum without a matching case.
    	    	throw new IllegalArgumentException ("The PolicySelectorType: " + type + " is not recognized");
    	}
    }
}
