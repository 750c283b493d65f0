package com.lanbelor.pr;

import com.tmed.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

/**
 * <p>Policy selector that selects the policies by request.</p>
 * 
 * <p>Not yet implemented: the constructor throws an IllegalStateException.</p>
 */
public class PolicySelectorByRequest extends PolicySelector {
	
    /**
     * The constructor always throws, so this stays null and every getInstance() call ends in
     * IllegalStateException.
     */
    private static PolicySelectorByRequest instance = null;
    
    /**
     * @return The single instance for the PolicySelectorByRequest class. 
     * @throws IllegalStateException If the instance cannot be created
     */
    public static PolicySelectorByRequest getInstance() {
      if (instance == null) { 
      synchronized (PolicySelectorByRequest.class) {
  	    if (instance == null) { 
            // The constructor's exception is caught and rethrown as IllegalStateException with it
            // as the cause.
            try {instance = new PolicySelectorByRequest();}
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
    public PolicySelectorByRequest() {throw new IllegalStateException("Not yet implemented");}
	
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
