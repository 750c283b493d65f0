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
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that helps querying for Policies.
 * <br><br>This is a two step process:<br>
 * 1) create the signed query (calling PREPARE)<br>
 * 2) send it (calling FIRE)
 */
public class PolicySelectorByPolicyId extends PolicySelector {
	private String[] policyId;
	private X509Certificate cert;
	private PrivateKey key;
	private Element policyAsElement;
	private String issuerNQ;
	private String issuerSPProvidedID;
	private String issuerFormat;
	private XACMLPolicyStatementType stmt;
	private Element[] policiesNS;
	private ArchiveLogMessage l;
	private X509Certificate[] trusted_certificates;
	private XACMLPolicyQueryType policyAsAssertion;

	private static PolicySelectorByPolicyId instance = null;

	/**
	 * Get the instance used for making calls to the PDPs.
	 * 
	 * @param log  the logger
	 * @return      the instance to work on
	 */
	public static PolicySelectorByPolicyId getInstance(ArchiveLogMessage log){
		if(instance == null) {
			synchronized(PolicySelectorByPolicyId.class) {
				if(instance == null)
					try {
						instance = new PolicySelectorByPolicyId(log);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the Policy Selector: " + e.getMessage(), e);
					}
			}
		}
		return instance;
	}

	public PolicySelectorByPolicyId(ArchiveLogMessage log) throws XACMLPolicyRetrieveException {
		if (log == null)
			throw new XACMLPolicyRetrieveException("No logger passed");
		l = log;
		l.addFinest("Instatiating a PolicySelectorByPolicyID");
	}

	public void setIssuerNQ(String issuerNQ) {
		this.issuerNQ = issuerNQ;
	}

	public void setIssuerSPProvidedID(String issuerSPProvidedID) {
		this.issuerSPProvidedID = issuerSPProvidedID;
	}

	public void setIssuerFormat(String issuerFormat) {
		this.issuerFormat = issuerFormat;
	}

	public void setTrustedCertificates(X509Certificate[] certs) {
		this.trusted_certificates = certs;
	}

	/**
	 * Set the policy id
	 * @param id the policy id
	 */
	public void setPolicyId(String[] id) {
		this.policyId = id;
	}

	/**
	 * Set the certificate to use in this transaction
	 * @param cert the certificate
	 */
	public void setCertificate(X509Certificate cert){
		this.cert = cert;
	}

	/**
	 * Set the key to use in the request
	 * @param key                 the Key
	 */
	public void setPrivateKey(PrivateKey key){
		this.key = key;
	}

	/**
	 * Get the policy
	 * 
	 * @return              the policy
	 */
	@Override
	public Element getPolicy() {
		if (policyAsElement == null)
			throw new IllegalStateException("No Policy Element is found. See the attached javadoc");
		return policyAsElement;
	}

	/**
	 * Prepare the signed policy query but do not send it.
	 * @param issuerName the issuer
	 * @param destination the destination for the request
	 * @throws XACMLPolicyRetrieveException    when the query cannot be built or signed
	 */
	@Override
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
			policyAsAssertion = policyQuery;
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
			Response responseOs = PolicyUtilsClient.getResponseData(respNormalized, l, policyAsAssertion.getID());
			
			// Verify Response Signature
			PolicyUtilsClient.verifySignature( ((Assertion)responseOs.getAssertions().get(0)).getSignature(), l, this.trusted_certificates);
	
			policiesNS = PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY, l);
		} catch (Exception e) {
			e.printStackTrace();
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
	public Element[] getResultAsElement() {
		return policiesNS;
	}
}
