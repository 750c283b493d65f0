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
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PolicySelectorByPolicySetId extends PolicySelector {
private String[] policyId;
  private X509Certificate cert;
  private PrivateKey key;
  private Element policyAsElement;
  private String issuerNQ;
  private String issuerSPProvidedID;
  private String issuerFormat;
  private XACMLPolicyStatementType stmt;
  private Element[] policySetsNS;
  private ArchiveLogMessage l;
  private X509Certificate[] trusted_certificates;
  private XACMLPolicyQueryType policyAsAssertion;
  
  private static PolicySelectorByPolicySetId instance = null;
  /**
   * Get the instance used for making calls to the PDPs.
   * 
   * @param log   the logger
   * 
   * @return      the instance to work on 
   */
  public static PolicySelectorByPolicySetId getInstance(final ArchiveLogMessage log){
    if(instance == null) {
      synchronized(PolicySelectorByPolicySetId.class) {
        if(instance == null)
          try {
            instance = new PolicySelectorByPolicySetId(log);
          } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Unable to instantiate the Policy Selector: " +
                                            e.getMessage(), e);
          }
      }
    }
    
    return instance;
  }
  
  public PolicySelectorByPolicySetId(ArchiveLogMessage log){
    l = log;
  }
  
  /**
   * Sets the issuer nq
   * 
   * @param issuerNQ
   */
  public void setIssuerNQ(String issuerNQ) {
    this.issuerNQ = issuerNQ;
  }
  
  /**
   * Sets the issuer spprovided id.
   * 
   * @param issuerSPProvidedID
   */
  public void setIssuerSPProvidedID(String issuerSPProvidedID) {
    this.issuerSPProvidedID = issuerSPProvidedID;
  }
  
  /**
   * Sets the issuer format.
   * 
   * @param issuerFormat
   */
  public void setIssuerFormat(String issuerFormat) {
    this.issuerFormat = issuerFormat;
  }
  
  /**
   * Sets the ids of the policy sets to query
   * 
   * @param id   the ids
   */
  public void setPolicyId(String[] id) {
    policyId = id;
  }
  
  /**
   * Sets the certificate to use in the signing process of this request.
   * 
   * @param cert                 the certificate
   */
  public void setCertificate(X509Certificate cert) {
    this.cert = cert;
  }
  
  /**
   * Sets the private key to use in the signing process.
   * 
   * @param key                 The private key
   */
  public void setPrivateKey(PrivateKey key) {
    this.key = key;
  }
  
  /**
   * Sets the trusted certificates used for verifying the response signature
   * 
   * @param certs   the trusted certificates
   */
  public void setTrustedCertificates(X509Certificate[] certs) {
    trusted_certificates = certs;
  }  
  
  /**
   * @return Element       the policy as an element
   */
  @Override
  public Element getPolicy(){
    if (policyAsElement == null)
      throw new IllegalStateException("No Policy Element is found. See the attached javadoc");
    return policyAsElement;
  }
    
  /**
   * Prepare the signed policy set query but do not send it.
   * 
   * @param issuerName   the issuer 
   * @param destination  the destination for the request 
   * @throws XACMLPolicyRetrieveException    when the query cannot be built or signed
   */
  @Override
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
      policyAsAssertion = policyQuery;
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
		responseOs = PolicyUtilsClient.getResponseData(respNormalized, l, policyAsAssertion.getID());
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
		PolicyUtilsClient.verifySignature( ((Assertion)responseOs.getAssertions().get(0)).getSignature(), l, this.trusted_certificates);
	} catch (ValidationException e1) {
		throw new XACMLPolicyException(e1);
	}
	  
	try {
		policySetsNS = PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY_SET, l);
	} catch (GeneralSAMLException e) {
		throw new XACMLPolicyException(e);
	} 
  }
  
  /**
   * @return XACMLPolicyStatementType   the potential result of a policy query
   */
  public XACMLPolicyStatementType getResults() {
    return stmt;
  }

  /**
   * Get the result of the query: a variable number of elements that compose
   * a policy
   * 
   * @return                  the element that contains the Policy
   */
  public Element[] getResultAsElement(){
    return policySetsNS;
  }
}
