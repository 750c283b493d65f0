package com.lanbelor.pr;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.soap.wsse11.SoapToDocument;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLPolicyQuery;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Works like the by-policy-id selector but queries policy sets. It signs through the base helpers
 * and maps each failure type to its own exception.
 */
public class PolicySelectorByPolicySetId extends PolicySelector {
	/**
	 * Holds policy set ids despite the name. Each becomes one PolicySetIdReference, in array
	 * order.
	 */
	private String[] policyId;
	private X509Certificate cert;
	private PrivateKey key;
	private Element policyAsElement;
	private String issuerNQ;
	private String issuerSPProvidedID;
	private String issuerFormat;
	private XACMLPolicyStatementType stmt;
	private Element[] policySetsNS;
	private X509Certificate[] trusted_certificates;
	private XACMLPolicyQueryType policyAsQuery;
	private ArchiveLogMessage l;
	
    /**
     * One instance per thread, so setter values carry over to the same thread's next call, and no
     * thread sends or reads another thread's query.
     */
    private static final ThreadLocal<PolicySelectorByPolicySetId> instance = new ThreadLocal<PolicySelectorByPolicySetId>();
    
    /**
     * @return The calling thread's instance of the PolicySelectorByPolicySetId class. 
     * @throws IllegalStateException If the instance cannot be created
     */
    public static PolicySelectorByPolicySetId getInstance() {
      if (instance.get() == null) { 
            try {instance.set(new PolicySelectorByPolicySetId());}
            catch (Exception e) {
            	e.printStackTrace();
            	throw new IllegalStateException ("Unable to instantiate the Policy Selector: " + e.getMessage(),e); 
            }
      }
      return instance.get();
    }
    
    /**
     * Creates a new object. Its state is set afterwards through the setters.
     */
    public PolicySelectorByPolicySetId() {
    }

  /**
   * Get the instance used for making calls to the PDPs.
   * 
   * @param log   the logger
   * 
   * @return      the instance to work on 
   */
  public static PolicySelectorByPolicySetId getInstance(final ArchiveLogMessage log){
    if(instance.get() == null)
      try {
        instance.set(new PolicySelectorByPolicySetId(log));
      } catch (Exception e) {
        e.printStackTrace();
        throw new IllegalStateException("Unable to instantiate the Policy Selector: " +
                                        e.getMessage(), e);
      }
    
    // An instance made by getInstance() has no logger yet: the caller's is used from now on
    instance.get().l = log;
    return instance.get();
  }

  public PolicySelectorByPolicySetId(ArchiveLogMessage log){
    l = log;
  }
    
    /**
     * Sets the issuerNQ
     */
    public void setIssuerNQ(String issuerNQ) {this.issuerNQ = issuerNQ;}
    
    /**
     * Sets the issuerSPProvidedID
     */
    public void setIssuerSPProvidedID(String issuerSPProvidedID) {this.issuerSPProvidedID = issuerSPProvidedID;}
    
    /**
     * Sets the issuerFormat
     */
    public void setIssuerFormat(String issuerFormat) {this.issuerFormat = issuerFormat;}
    
    /**
     * Sets the policyId
     */
    public void setPolicyId(String[] id) {this.policyId = id;}
    
    /**
     * Sets the cert
     */
    public void setCertificate(X509Certificate cert) {this.cert = cert;}
    
    /**
     * Sets the key
     */
    public void setPrivateKey(PrivateKey key) {this.key = key;}
    
    /**
     * Sets the trustedCertificates
     */
    public void setTrustedCertificates(X509Certificate[] certs) {this.trusted_certificates = certs;}
    
    /**
     * @return The Policy to be enforce it. The type is Element, as the Policy does not match any OpenSAML 2.x subject
     * @throws IllegalStateException if called before prepare()
     */
	public Element getPolicy() {
		if (policyAsElement == null) throw new IllegalStateException ("No Policy Element is found. See the attached javadoc");
		return this.policyAsElement;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void prepare(String issuerName, String destination, ArchiveLogMessage l) throws XACMLPolicyRetrieveException {
		try {
			XACMLPolicyQueryType policyQuery = (new XACMLPolicyQuery()).createPolicyQuery();  
			policyQuery.setIssuer(buildIssuer(
					issuerName, 
					this.issuerFormat, 
					this.issuerNQ, 
					this.issuerSPProvidedID)
			);
			policyQuery.setIssueInstant(new DateTime());
			policyQuery.setDestination(destination);
			if (this.policyId == null) throw new IllegalStateException ("No policy ID was given. See the attached javadoc");
			for ( int i = 0; i < this.policyId.length; i++) {         
				policyQuery.getPolicySetIdReferences().add(buildPolicySetIdReference(this.policyId[i]));
			}                     			            
			// buildSignature rejects a null certificate or key with IllegalArgumentException,
			// which the catch below wraps.
			Signature signature = buildSignature(this.cert, this.key, l);
			policyQuery.setSignature(signature);
			// Marshalled before Signer.signObject, because signing needs the DOM this produces.
			this.policyAsElement = marshall(policyQuery, l);
			this.policyAsQuery = policyQuery;
			// the signature is computed on the marshalled DOM
			Signer.signObject(signature); 
			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw new XACMLPolicyRetrieveException(e);
		}
	}

	/**
	 * Sends the prepared query, normalises the response, verifies its signature and keeps the returned policy sets.
	 */
	public void fire(String policy_repository_address, ArchiveLogMessage l) throws XACMLPolicyException, UnableToRetrievePolicyException {
		// prepare() must have succeeded first.
		if (this.policyAsElement == null) throw new IllegalArgumentException ("The object is not in a valid state: the XACMLPolicyQuery has not yet been created");
		SOAPEnvelopeSAMLXACML env = new SOAPEnvelopeSAMLXACML();
		SOAPMessage response = env.send(policy_repository_address,this.policyAsElement, l);
		
		l.addFinest("Dumping the message to Document, to normalise it - Dana/Lee 25/10/2017");
		SoapToDocument std = new SoapToDocument();
		
		SOAPMessage respNormalized = null;
		
		try{
			Document doc = std.toDocument(response); 
			doc.normalizeDocument();
			doc.normalize();
			respNormalized = std.toSoap(doc);        
		}
		catch(Exception e1){
			l.addError("Unable to normalise the document!!!!", e1);
			// Unlike the by-policy-id selector, a normalisation failure here surfaces as
			// UnableToRetrievePolicyException.
			throw new UnableToRetrievePolicyException(e1);
		}
		
		Response responseOs;
		
		try {
			responseOs = PolicyUtilsClient.getResponseData(respNormalized, l, policyAsQuery.getID());
		} catch (GeneralSAMLException e) {
			throw new XACMLPolicyException(e);
		} catch (SOAPException e) {
			throw new XACMLPolicyException(e);
		} catch (PolicyUtilsException e) {
			throw new XACMLPolicyException(e);
		} catch (ParserConfigurationException e) {
			throw new XACMLPolicyException(e);
		} catch (UnableToRetrievePolicyException e) {
			throw e;
		}
		
		try {
			// Only the first assertion's signature is checked. An empty list is reported as
			// XACMLPolicyException.
			PolicyUtilsClient.verifySignature(responseOs.getAssertions().get(0).getSignature(), l, this.trusted_certificates);
		} catch (ValidationException | IndexOutOfBoundsException e) {
			throw new XACMLPolicyException(e);
		}
		
		try {
			// Read as POLICY_SET identifiers. Replaces the results of any earlier fire().
			this.policySetsNS = PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY_SET, l);
			this.stmt = (XACMLPolicyStatementType) responseOs.getAssertions().get(0).getStatements().get(0);
		} catch (GeneralSAMLException e) {
			throw new XACMLPolicyException(e);
		}
	}

  /**
   * Prepare the signed policy set query but do not send it.
   * 
   * @param issuerName   the issuer 
   * @param destination  the destination for the request 
   * @throws XACMLPolicyRetrieveException    when the query cannot be built or signed
   */
  public void prepare(final String issuerName, final String destination) throws XACMLPolicyRetrieveException {
    try {
  	XACMLPolicyQueryType policyQuery = new XACMLPolicyQuery().createPolicyQuery();
      policyQuery.setIssuer(buildIssuer(issuerName, issuerFormat, issuerNQ, issuerSPProvidedID));
      policyQuery.setIssueInstant(new DateTime());
      policyQuery.setDestination(destination);
      if(policyId == null)
        throw new IllegalStateException("No policy ID was given. See the attached javadoc");
      for(int i = 0; i < policyId.length; i++)
        policyQuery.getPolicySetIdReferences().add(buildPolicySetIdReference(policyId[i]));        
      Signature signature = buildSignature(cert, key, l);
      policyQuery.setSignature(signature);
      policyAsElement = marshall(policyQuery, l);
      policyAsQuery = policyQuery;
      Signer.signObject(signature);
    } catch (Exception e) {
      e.printStackTrace();
      throw new XACMLPolicyRetrieveException(e);
    }
  }

  /**
   * Execute the call to the policy repository using the specified URL
   * 
   * @param policy_repository_address  the url of the policy repository
   * @throws XACMLPolicyException            when errors on policies occurs
   * @throws UnableToRetrievePolicyException when the response cannot be read
   * @throws IllegalArgumentException        when the query has not been prepared
   */
  public void fire(final String policy_repository_address) throws XACMLPolicyException, UnableToRetrievePolicyException {
    if(policyAsElement == null)
      throw new IllegalArgumentException("The object is not in a valid state: the XACMLPolicyQuery has not yet been created");
    
    SOAPEnvelopeSAMLXACML env = new SOAPEnvelopeSAMLXACML();
    SOAPMessage response = env.send(policy_repository_address, policyAsElement, l);
    // Creating Document from message and normalizing it
	l.addFinest("Dumping the message to Document, to normalise it - Alex/Robin 25/10/2017");

	SoapToDocument std=new SoapToDocument();
	SOAPMessage respNormalized=null;
	try {
		Document doc = std.toDocument(response);
		doc.normalizeDocument();
		doc.normalize();
		respNormalized = std.toSoap(doc);
	} catch (Exception e) {
		l.addError("Unable to normalise the document!!!!", e);
		throw new UnableToRetrievePolicyException(e);
	}
	
    Response responseOs;
	try {
		responseOs = PolicyUtilsClient.getResponseData(respNormalized, l, policyAsQuery.getID());
	} catch (GeneralSAMLException e1) {
		throw new XACMLPolicyException(e1);
	} catch (SOAPException e1) {
		throw new XACMLPolicyException(e1);
	} catch (PolicyUtilsException e1) {
		throw new XACMLPolicyException(e1);
	} catch (ParserConfigurationException e1) {
		throw new XACMLPolicyException(e1);
	} catch (UnableToRetrievePolicyException e1) {
		throw e1;
	}
    
	try {
		// Verify Response Signature
		PolicyUtilsClient.verifySignature(responseOs.getAssertions().get(0).getSignature(), l, this.trusted_certificates);
	} catch (ValidationException | IndexOutOfBoundsException e1) {
		throw new XACMLPolicyException(e1);
	}
	  
	try {
		policySetsNS = PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY_SET, l);
		stmt = (XACMLPolicyStatementType) responseOs.getAssertions().get(0).getStatements().get(0);
	} catch (GeneralSAMLException e) {
		throw new XACMLPolicyException(e);
	} 
  }

	public XACMLPolicyStatementType getResults() {
		return this.stmt;
	}

	/**
	 * @return Returns the policySetsNS.
	 */
	public Element[] getResultAsElement() {
		return this.policySetsNS;
	}

}
