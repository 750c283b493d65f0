package com.lanbelor.pr;

import com.tmed.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

/**
 * <p>Policy selector that selects the policies by target.</p>
 * 
 * <p>Not yet implemented: the constructor throws an IllegalStateException.</p>
 */
public class PolicySelectorByTarget extends PolicySelector {
	
    /**
     * The constructor always throws, so this stays null and every getInstance() call ends in
     * IllegalStateException.
     */
    private static PolicySelectorByTarget instance = null;
    
    /**
     * @return The single instance for the PolicySelectorByTarget class. 
     * @throws IllegalStateException If the instance cannot be created
     */
    public static PolicySelectorByTarget getInstance() {
      if (instance == null) { 
      synchronized (PolicySelectorByTarget.class) {
  	    if (instance == null) { 
            // The constructor's exception is caught and rethrown as IllegalStateException with it
            // as the cause.
            try {instance = new PolicySelectorByTarget();}
            catch (Exception e) {
            	e.printStackTrace();
            	throw new IllegalStateException ("Unable to instantiate the Policy Selector: " + e.getMessage(),e); 
            }
  	    }
      }
      }
      return instance;
    }
    
    /**
     * @throws IllegalStateException always, as it is not yet implemented
     */
    public PolicySelectorByTarget() {throw new IllegalStateException("Not yet implemented");}
    
    /**
     * @throws IllegalStateException always, as it is not yet implemented
     */
	public Element getPolicy() {
		throw new IllegalStateException("Not yet implemented");
	}

	/**
	 * The body is empty, but no instance can ever exist to call it on.
	 */
	@Override
	public void prepare(String source, String destination, ArchiveLogMessage l) throws XACMLPolicyRetrieveException {
	}

	 
}
