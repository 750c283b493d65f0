package com.lanbelor.pr;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.security.soap.wsse11.SoapToDocument;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLPolicyQuery;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Class to make SAML requests to the onLine Policy Service.
 * The general workflow is:
 * 
 * <ol>
 * 	<li> The object is instantiate (via getInstance(), one instance per thread)</li>
 * 	<li> The setters are called as needed</li>
 * 	<li> The method prepare(issuerName,destination,l) is called to create the XACMLPolicyQueryType object</li>
 * 	<li> The method fire(address,l) is called to effectively send the message to the onLine Policy Service</li>
 * </ol>
 * </p>
 * 
 * <p>The object selects the policies by Policy Id. </p>
 */
public class PolicySelectorByPolicyId extends PolicySelector {
	/**
	 * Each id becomes one PolicyIdReference, in array order. A null array makes prepare() fail,
	 * and an empty one yields a query with no references.
	 */
	private String[] policyId;
	private X509Certificate cert;
	private PrivateKey key;
	/**
	 * This and policyAsQuery are set together, only at the end of a successful prepare().
	 * fire() needs both.
	 */
	private Element policyAsElement;
	private String issuerNQ;
	private String issuerSPProvidedID;
	private String issuerFormat;
	private XACMLPolicyStatementType stmt;
	private Element[] policiesNS;
	private X509Certificate[] trusted_certificates;
	private XACMLPolicyQueryType policyAsQuery;
	private ArchiveLogMessage l;
	
    /**
     * One instance per thread, so values set through the setters carry over into the same
     * thread's next prepare() and fire(), and no thread sends or reads another thread's query.
     */
    private static final ThreadLocal<PolicySelectorByPolicyId> instance = new ThreadLocal<PolicySelectorByPolicyId>();
    
    /**
     * @return The calling thread's instance of the PolicySelectorByPolicyId class. 
     * @throws IllegalStateException If the instance cannot be created
     */
    public static PolicySelectorByPolicyId getInstance() {
      if (instance.get() == null) { 
            try {instance.set(new PolicySelectorByPolicyId());}
            catch (Exception e) {
            	e.printStackTrace();
            	// A failed construction is rethrown unchecked and leaves no instance, so the
            	// next call tries again.
            	throw new IllegalStateException ("Unable to instantiate the Policy Selector: " + e.getMessage(),e); 
            }
      }
      return instance.get();
    }
    
    /**
     * Creates a new object. Its state is set afterwards through the setters.
     * 
     * @throws XACMLPolicyRetrieveException if any error occurs
     */
    public PolicySelectorByPolicyId() throws XACMLPolicyRetrieveException {
    }

	/**
	 * Get the instance used for making calls to the PDPs.
	 * 
	 * @param log  the logger
	 * @return      the instance to work on
	 */
	public static PolicySelectorByPolicyId getInstance(ArchiveLogMessage log){
		if(instance.get() == null)
			try {
				instance.set(new PolicySelectorByPolicyId(log));
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("Unable to instantiate the Policy Selector: " + e.getMessage(), e);
			}
		// An instance made by getInstance() has no logger yet: the caller's is used from now on
		instance.get().l = log;
		return instance.get();
	}

	public PolicySelectorByPolicyId(ArchiveLogMessage log) throws XACMLPolicyRetrieveException {
		if (log == null)
			throw new XACMLPolicyRetrieveException("No logger passed");
		l = log;
		l.addFinest("Instatiating a PolicySelectorByPolicyID");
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
     * Sets the trusted_certificates
     */
    public void setTrustedCertificates(X509Certificate[] certs) {this.trusted_certificates = certs;}
    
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
     * @return The Policy to be enforce it. The type is Element, as the Policy does not match any OpenSAML 2.x subject
     * @throws IllegalStateException if called before prepare()
     */
	public Element getPolicy() {
		// Null until prepare() first succeeds. A later failed prepare() leaves the previous
		// element in place.
		if (policyAsElement == null) throw new IllegalStateException ("No Policy Element is found. See the attached javadoc");
		return this.policyAsElement;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void prepare(String issuerName, String destination, ArchiveLogMessage l) throws XACMLPolicyRetrieveException {
		try {
			// The guard skips building the message string when finest logging is off.
			if (l.shouldLogFinest()) l.addFinest("Creating the XACMLPolicyQueryType, from " + issuerName + " to " + destination);
			XACMLPolicyQueryType policyQuery = (new XACMLPolicyQuery()).createPolicyQuery();  
			policyQuery.setIssuer(buildIssuer(
					issuerName, 
					this.issuerFormat, 
					this.issuerNQ, 
					this.issuerSPProvidedID)
			);
			// The issue instant is taken here, in prepare(), not when fire() sends the query.
			policyQuery.setIssueInstant(new DateTime());
			policyQuery.setDestination(destination);
			// Checked after the issuer is built. Like every failure in this method, it reaches the
			// caller wrapped in XACMLPolicyRetrieveException.
			if (this.policyId == null) throw new IllegalStateException ("No policy ID was given. See the attached javadoc");
			for ( int i = 0; i < this.policyId.length; i++) {         
				policyQuery.getPolicyIdReferences().add(buildPolicyIdReference(this.policyId[i]));
			}
			// This class signs through the signer directly rather than through buildSignature()
			// and marshall(). signAndConvert returns the DOM that fire() sends.
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			KeyInfo ki = signer.generateKeyInfo(this.cert);
			Signature signature = signer.generateSignature(ki, this.cert, this.key);
			policyQuery.setSignature(signature);
			this.policyAsElement = signer.signAndConvert(policyQuery,signature);
			// Kept so fire() can pass this query's ID to getResponseData when reading the
			// response.
			this.policyAsQuery = policyQuery;
		} catch (Exception e) {
			e.printStackTrace();
			throw new XACMLPolicyRetrieveException(e);
		}
	}

	/**
	 * Sends the prepared query, normalises the response, verifies its signature and keeps the returned policies.
	 */
	public void fire(String policy_repository_address, ArchiveLogMessage l) throws XACMLPolicyException {
		// prepare() must have succeeded before this is called. Otherwise this throws
		// IllegalArgumentException, not IllegalStateException.
		if (this.policyAsElement == null) throw new IllegalArgumentException ("The object is not in a valid state: the XACMLPolicyQuery as not yet been created");
		SOAPEnvelopeSAMLXACML env = new SOAPEnvelopeSAMLXACML();
		if (l.shouldLogFinest()) l.addFinest("Sending to " + policy_repository_address);
		SOAPMessage response = env.send(policy_repository_address,this.policyAsElement, l);
		
		l.addFinest("Dumping the message to Document, to normalise it - Dana/Lee 25/10/2017");
		SoapToDocument std = new SoapToDocument();
		
		SOAPMessage respNormalized = null;
		
		try{
			// The SOAP response is turned into a Document, normalised and rebuilt as SOAP before
			// it is parsed and its signature checked.
			Document doc = std.toDocument(response); 
			doc.normalizeDocument();
			doc.normalize();
			respNormalized = std.toSoap(doc);        
		}
		catch(Exception e1){
			l.addError("Unable to normalise the document!!!!", e1);
			throw new XACMLPolicyException(e1);
		}
		
		try {
			Response responseOs                = PolicyUtilsClient.getResponseData(respNormalized, l, policyAsQuery.getID()); 
			// Only the first assertion's signature is checked against trusted_certificates. An
			// empty assertion list throws, and the catch below wraps it.
			PolicyUtilsClient.verifySignature(responseOs.getAssertions().get(0).getSignature(), l, this.trusted_certificates);      
			// Replaces the results of any earlier fire(). The entries are read as POLICY
			// identifiers.
			this.policiesNS = PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY, l);
			this.stmt = (XACMLPolicyStatementType) responseOs.getAssertions().get(0).getStatements().get(0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XACMLPolicyException(e);
		}
	}

	/**
	 * Prepare the signed policy query but do not send it.
	 * @param issuerName the issuer
	 * @param destination the destination for the request
	 * @throws XACMLPolicyRetrieveException    when the query cannot be built or signed
	 */
	public void prepare(String issuerName, String destination) 
			throws XACMLPolicyRetrieveException {
		try {
			if(l.shouldLogFinest())
				l.addFinest("Creating the XACMLPolicyQueryType, from " + issuerName + " to " + destination);
			XACMLPolicyQueryType policyQuery = new XACMLPolicyQuery().createPolicyQuery();
			policyQuery.setIssuer(buildIssuer(issuerName, issuerFormat, issuerNQ, issuerSPProvidedID));
			policyQuery.setIssueInstant(new DateTime());
			policyQuery.setDestination(destination);
			if (policyId == null)
				throw new IllegalStateException("No policy ID was given. See the attached javadoc");
			for (int i = 0; i < policyId.length; i++)
				policyQuery.getPolicyIdReferences().add(buildPolicyIdReference(policyId[i]));
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			KeyInfo ki = signer.generateKeyInfo(cert);
			Signature signature = signer.generateSignature(ki, cert, key);
			policyQuery.setSignature(signature);
			policyAsElement = signer.signAndConvert(policyQuery, signature);
			policyAsQuery = policyQuery;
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
	 * @throws IllegalArgumentException        when the query has not been prepared
	 */
	public void fire(String policy_repository_address)
			throws XACMLPolicyException {
		if(policyAsElement == null)
			throw new IllegalArgumentException("The object is not in a valid state: the XACMLPolicyQuery as not yet been created");
		SOAPEnvelopeSAMLXACML env = new SOAPEnvelopeSAMLXACML();
		if (l.shouldLogFinest())
			l.addFinest("Sending to " + policy_repository_address);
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
			throw new XACMLPolicyException(e);
		}
		try {
			Response responseOs = PolicyUtilsClient.getResponseData(respNormalized, l, policyAsQuery.getID());
			
			// Verify Response Signature
			PolicyUtilsClient.verifySignature(responseOs.getAssertions().get(0).getSignature(), l, this.trusted_certificates);
	
			policiesNS = PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY, l);
			stmt = (XACMLPolicyStatementType) responseOs.getAssertions().get(0).getStatements().get(0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XACMLPolicyException(e);
		}
	}

	public XACMLPolicyStatementType getResults() {
		return this.stmt;
	}

	/**
	 * @return Returns the policiesNS.
	 */
	public Element[] getResultAsElement() {
		return this.policiesNS;
	}

}
