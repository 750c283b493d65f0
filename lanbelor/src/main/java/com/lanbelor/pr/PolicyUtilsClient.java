package com.lanbelor.pr;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.ws.XUA.client.ClientImplLoaderException;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLAuthorizationQueryCreator;
import com.lanbelor.xacml.utils.XACMLAuthorizationResponse;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.ctx.ResultType;
import org.opensaml.xacml.ctx.StatusCodeType;
import org.opensaml.xacml.ctx.StatusType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class acts as the client to the PR
 */

public class PolicyUtilsClient {
	/**
	 * Builder factory
	 */
	private final XMLObjectBuilderFactory builderFactory =  Configuration.getBuilderFactory();

	/**
	 * Instance of the client factory
	 */
	private final PolicyRepositoryClientFactory factory = new PolicyRepositoryClientFactory();

	/**
	 * Do we require that the SAML response is signed?
	 */
	public boolean REQUIRE_RESPONSE_SIGNED = false;

	/**
	 * Do we require that the SAML assertion inside the response is signed?
	 */
	public boolean REQUIRE_ASSERTION_SIGNED = true;

	/**
	 * Instance of configuration
	 */
	private final ClientPolicyRepositoryConfiguration conf = ClientPolicyRepositoryConfiguration.getInstance();

	/**
	 * Instance of the policy repository configuration container
	 */
	private PolicyRepositoryConfigurationContainer container;

	/**
	 * Static instance of ourselves
	 */
	private static PolicyUtilsClient instance;

	/**
	 * Get an instance given the name
	 * @param implementation
	 * @return
	 */
	public synchronized static PolicyUtilsClient getInstance(String implementation) {
		if (instance == null) {
			synchronized (PolicyUtilsClient.class) {
				if (instance == null) {
					try {
						instance = new PolicyUtilsClient(implementation);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the PolicyUtilsClient: " + e.getMessage(),e);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Default constructor
	 * @param implementation
	 * @throws PolicyUtilsException
	 */
	public PolicyUtilsClient(String implementation) throws PolicyUtilsException {

		if (builderFactory == null) {
			throw new PolicyUtilsException("Unable to get a builder factory");
		}

		try {
			container = conf.getConfigurationFor(implementation);

			byte[] trustb = container.getTruststoreByteArray();
			byte[] keysb = container.getKeystoreByteArray();
			KeyManager[] km = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, container.getKeystorePassword().toCharArray());
			TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, container.getTruststorePassword().toCharArray());
			ClientHTTPSSocket.initSSLHandler("SAMLXACML", km,  tm, null, System.getProperty("spirit.https.cipherSuites",
                                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"), System.getProperty("spirit.https.protocol", "TLSv1.2"));
		} catch (ConfigurationException e) {
			throw new PolicyUtilsException(e);
		} catch (Exception e) {
			throw new PolicyUtilsException(e);
		}
	}

	/**
	 * Extract the SAML response from the SOAP body
	 * @param response
	 * @param l 
	 * @return
	 * @throws XACMLPolicyException
	 * @throws GeneralSAMLException
	 * @throws SOAPException 
	 * @throws PolicyUtilsException 
	 * @throws ParserConfigurationException 
	 * @throws UnableToRetrievePolicyException 
	 */
	public static Response getResponseData(SOAPMessage response, ArchiveLogMessage l, String oldid)
			throws XACMLPolicyException, GeneralSAMLException, 
			SOAPException, PolicyUtilsException, ParserConfigurationException, UnableToRetrievePolicyException {
		Response osResponse;
		
		Iterator<Node> iterator = response.getSOAPBody().getChildElements(new QName("urn:oasis:names:tc:SAML:2.0:protocol","Response"));
		Element samlResponse;
		if ( iterator != null && iterator.hasNext() ) 
		{
		    samlResponse = (Element)iterator.next();
		    try {
		    	iterator.next();
		    	throw new XACMLPolicyException("Invalid SOAP body");
		    } catch (NoSuchElementException e) {
		    	//We are fine
		    	if (samlResponse == null) {
		    		throw new XACMLPolicyException("No SAML Response given");
		    	}
		    	
		    	// Now the processing is done by the OpenSAML Library
		    	Document newresponse; 
		    	try {
					newresponse = PolicyUtils.workaround(new XmlReader().read(samlResponse));
				} catch (XACMLUtilsException e1) {
					throw new XACMLPolicyException(e1);
				}
		    	osResponse = (Response) SAML2Utils.fromElement(newresponse.getDocumentElement());
		    	if (osResponse == null) {
		    		throw new XACMLPolicyException("Unable to marhsall a reponse");
		    	}
		
		    	// Go ahead and validate the contents..
		    	try {
					if (ServerXUAConfiguration.getInstance().allowBadAssertions()) {
						l.addFinest("assertions schemas are not checked we allow bad assertions");
					} else {
						SAML2Utils.validateSchema(osResponse);
						SAML2Utils.validateSpec(osResponse);
					}
				} catch (Exception e1) {
					throw new XACMLPolicyException(e1);
				}
		    	
		    	if (oldid.equals(osResponse.getInResponseTo()) == false) {
		    		throw new XACMLPolicyException("Request/response mismatch. Oldid is: " + oldid + " newid is: " + osResponse.getInResponseTo());
		    	}
		    	
		    	if (osResponse.getStatus() == null)
		    	{
		    		throw new XACMLPolicyException("Status is missing in response");
		    	}
		    	
		    	if (osResponse.getStatus().getStatusCode() == null)
		    	{
		    		throw new XACMLPolicyException("Status code is missing in response");
		    	}
		    	
		    	if (osResponse.getStatus().getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success") == false)
		    	{
		    		String error = "SAML Error while retrieving the policy. Code: " + osResponse.getStatus().getStatusCode().getValue();
		    		if (osResponse.getStatus().getStatusMessage() != null) {
		    			error += " Message is " + osResponse.getStatus().getStatusMessage().getMessage(); 		    			
		    		}
		    		
		    		throw new UnableToRetrievePolicyException(error);
		    	}
		    	
		    	return osResponse;
			}
		    
	    }
		throw new XACMLPolicyException("No saml response found");
	}
	
	/**
	 * Verify the signature on the response
	 * @param s
	 * @param l
	 * @param signing_certs 
	 * @throws ValidationException
	 */
	public static void verifySignature(Signature s, ArchiveLogMessage l, X509Certificate[] signing_certs) throws ValidationException {
		DefaultSignatureValidator signatureValidator = new DefaultSignatureValidator(l);	
		signatureValidator.validate(s,signing_certs);
	}

	/**
	 * Get the policy set from the assertion
	 * @param response
	 * @param type
	 * @param l
	 * @return
	 * @throws XACMLPolicyException
	 * @throws GeneralSAMLException
	 */
	public static Element[] getPoliciesFromResponse(Response response, PolicyUtils.IDENTIFIER_TYPE type, ArchiveLogMessage l)
					throws XACMLPolicyException, GeneralSAMLException {
		List<Assertion> li = response.getAssertions();
		if (li == null || li.size() == 0) {
			throw new XACMLPolicyException("No assertions found in the response"); 
		}

		// Only the first assertion is used
		Assertion assertion = li.get(0);

		List<Statement> statements = assertion.getStatements();
		//The policy statement should be here
		XACMLPolicyStatementType policyStatement = null;
		try {
			policyStatement = statements.isEmpty() ? null : (XACMLPolicyStatementType) statements.get(0);
		} catch (ClassCastException e) {
			throw new XACMLPolicyException("No XACMLPolicyStatement found", e);
		}
		if (policyStatement == null) {
			throw new XACMLPolicyException("No policystatement found");
		}

		try {
			return PolicyUtils.getPolicies(policyStatement, type);
		} catch (XACMLUtilsException e) {
			throw new XACMLPolicyException(e);
		}
	}

	/**
	 * Prepare the policy selector by "policy set" id.
	 * @param policySetId
	 * @param l
	 * @return
	 * @throws ParserConfigurationException
	 * @throws XACMLPolicyRetrieveException
	 * @throws XACMLPolicyException
	 * @throws IOException
	 * @throws PolicyUtilsException
	 * @throws GeneralSAMLException
	 */
	public PolicySelectorByPolicySetId prepareRetrieveAndCreatePolicySet(String[] policySetId, ArchiveLogMessage l) throws ParserConfigurationException,
	XACMLPolicyRetrieveException, XACMLPolicyException, IOException, PolicyUtilsException,
	GeneralSAMLException 
	{
		if (l.shouldLogFinest()) {
			l.addFinest("Preparing to retrieve a policy SET");
		}

		// Default behavior is to return a selector by policy sets
		PolicySelectorByPolicySetId selector = (PolicySelectorByPolicySetId) PolicySelectorFactory.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_SET_ID);

		if (l.shouldLogFinest()) {
			l.addFinest("Using certificate: " + container.getCertificate());
			for (int i = 0; i < policySetId.length; i++) {
				l.addFinest("Searching for policy sets: " + policySetId[i] + " to " + container.getUri());
			}
		}

		selector.setCertificate(container.getCertificate());
		selector.setPrivateKey(container.getSigning_key());
		selector.setIssuerFormat("uri:format");
		selector.setPolicyId(policySetId);

		selector.prepare("PolicySelector", "PolicyUtils",l);

		return selector;
	}
	
	/**
	 * Submit a single policy to the PR
	 * @param policy
	 * @param samlAssertion
	 * @param l
	 * @throws GeneralSAMLException
	 * @throws SignatureException
	 * @throws XACMLUtilsException
	 */
	public void submitPolicy(Element policy, Element samlAssertion, ArchiveLogMessage l) throws GeneralSAMLException,  SignatureException, XACMLUtilsException {
	    if ((policy == null ) || (samlAssertion == null)) {
	    	throw new XACMLUtilsException("Parameter mismatch: no policy or samlAssertion passed");
	    }
	    
	    Element[] policies = new Element[1];
	    policies[0] = policy;
	    
	    submitPolicies(policies, samlAssertion, l);
	}
	
	/**
	 * Discard a single policy at the PR
	 * @param policy
	 * @param samlAssertion
	 * @param l
	 * @throws XACMLUtilsException
	 */
	public void discardPolicy(Element policy, Element samlAssertion, ArchiveLogMessage l) throws XACMLUtilsException {
		if ((policy == null ) || (samlAssertion == null)) {
	    	throw new XACMLUtilsException("Parameter mismatch: no policy or samlAssertion passed");
	    }
	    
	    Element[] policies = new Element[1];
	    policies[0] = policy;
	    
	    discardPolicies(policies, samlAssertion, l);
	}
	
	/**
	 * Discard multiple policies at the PR
	 * @param policy
	 * @param samlAssertion
	 * @param l
	 * @throws XACMLUtilsException
	 */
	public void discardPolicies(Element[] policy, Element samlAssertion, ArchiveLogMessage l) throws XACMLUtilsException {
		PolicyRepositoryClient client = null;

		try {
			if (l.shouldLogFinest()) {
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException (e);
		}

		try {
			client.setContainer(container);
			client.setLogger(l);
			client.discardPolicy(policy, 
					new Element[] { samlAssertion });
		} catch (ConversationException e) {
			throw new XACMLUtilsException (e);
		}
	}
	
	/**
	 * Submit several policies to the PR in one go
	 * @param policy
	 * @param samlAssertion
	 * @param l
	 * @throws XACMLUtilsException
	 * @throws GeneralSAMLException
	 * @throws SignatureException
	 */
	public void submitPolicies(Element[] policy, Element samlAssertion, ArchiveLogMessage l) throws XACMLUtilsException, GeneralSAMLException,
            SignatureException {
		PolicyRepositoryClient client = null;

		try {
			if (l.shouldLogFinest()) {
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException (e);
		}

		try {
			client.setContainer(container);
			client.setLogger(l);
			client.submit(policy, 
					new Element[] { samlAssertion });
		} catch (ConversationException e) {
			throw new XACMLUtilsException (e);
		}
	}

	/**
	 * Retrieve several policies and create a policy set using (this is a wrapper to retrievePolicies)
	 * @param policiesId
	 * @param policyCombiningAlgorithm
	 * @param newPolicySetId
	 * @param l
	 * @return
	 * @throws XACMLUtilsException
	 * @throws ConversationException
	 */
	public Document retrievePoliciesAndCreatePolicySet(String[] policiesId, String policyCombiningAlgorithm, String newPolicySetId, ArchiveLogMessage l) throws XACMLUtilsException, ConversationException, ParserConfigurationException, GeneralSAMLException {
		Element[] policies = retrievePolicies(policiesId,l);
		PolicyUtils utils = new PolicyUtils(l);
		return utils.createPolicySet(policies,newPolicySetId,policyCombiningAlgorithm);
	}
	
	/**
	 * Retrieve multiple policies from the PR
	 * @param policiesId
	 * @param l
	 * @return
	 * @throws XACMLUtilsException
	 * @throws ConversationException
	 */
	public Element[] retrievePolicies(String[] policiesId, ArchiveLogMessage l) throws XACMLUtilsException, ConversationException {
		PolicyRepositoryClient client = null;

		try {
			if (l.shouldLogFinest()) 
				l.addFinest("Instantiating the client");
			client = factory.createClient(container,l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException (e);
		}
		client.setContainer(container);
		client.setLogger(l);
		return  client.retrievePolicies(policiesId);	
	}

	/**
	 * Retrieve multiple policy sets
	 * @param policySetsId
	 * @param l
	 * @return
	 * @throws XACMLUtilsException
	 * @throws ConversationException
	 */
	public synchronized Element[] retrievePolicySets(String[] policySetsId, ArchiveLogMessage l) throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException {
		PolicyRepositoryClient client = null;

		try {
			if (l.shouldLogFinest()) 
				l.addFinest("Instantiating the client");
			client = factory.createClient(container,l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException (e);
		}
		client.setContainer(container);
		client.setLogger(l);
		return client.retrievePolicySets(policySetsId);	
	}
	
	/**
	 * Retrieve the multiple policy sets and create a single policy set
	 * @param policySetsId
	 * @param policyCombAlgoID
	 * @param newPolicyId
	 * @param l
	 * @return
	 * @throws ParserConfigurationException
	 * @throws GeneralSAMLException
	 * @throws XACMLUtilsException
	 * @throws ConversationException
	 * @throws UnableToRetrievePolicyException
	 */
	public synchronized Document retrievePolicySetsAndCreatePolicySet(String[] policySetsId, String policyCombAlgoID, String newPolicyId, ArchiveLogMessage l) throws ParserConfigurationException, GeneralSAMLException,	XACMLUtilsException, ConversationException, UnableToRetrievePolicyException {
		Element[] policies = retrievePolicySets(policySetsId, l);
		PolicyUtils utils = new PolicyUtils(l);
		return utils.createPolicySet(policies,newPolicyId,policyCombAlgoID);
	}
	
	/**
	 * Request the authorization from the client
	 * @param policySet
	 * @param requestContext
	 * @param l
	 * @return
	 * @throws XACMLPolicyException
	 */
	public DecisionType.DECISION requestAuthorization(Element policySet, Element requestContext,
			ArchiveLogMessage l) throws XACMLPolicyException {
		
		// The policy set is not used for the request
		
		if (requestContext == null) {
			throw new XACMLPolicyException("No request context was passed");
		}

		XACMLAuthorizationQueryCreator creator;
		Element returned;
		try {
			creator = new XACMLAuthorizationQueryCreator(l);
			creator.setCertificate(container.getCertificate());
			creator.setPrivateKey(container.getSigning_key());
			creator.setDestination(container.getPdpURI());
			creator.createRequest(requestContext);
			returned = creator.createQuery();
		} catch (XACMLUtilsException e) {
			throw new XACMLPolicyException(e);
		}

		SOAPEnvelopeSAMLXACML envelope = new SOAPEnvelopeSAMLXACML();
		SOAPMessage answer = envelope.send( container.getPdpURI(), returned, l);
		SoapManipulation man = new SoapManipulation();
		try {
			man.matchRequestResponse(envelope.newMsg, answer);
		} catch (Exception e1) {
			throw new XACMLPolicyException(e1);
		}
		
		// PARSE RESPONSE AND DECIDE FROM IT
		DecisionType.DECISION decision;
		Response response;
		try {
			response = getResponseData(answer,l,creator.queryId);
			XACMLAuthorizationResponse responseMatcher = new XACMLAuthorizationResponse(l);
			responseMatcher.validateSignature( response,  container.getTrusted_certs());
			
			List<Assertion> li = responseMatcher.getAssertionsList(response);
			if(li==null || li.size()!=1) {
				throw new Exception("no assertions found in the response, or wrong assertion count");
			}
			
			ResponseType responseObject =  responseMatcher.getXACMLDecisionResponseObject( li.get(0) );
			if( responseObject==null ) {
				throw new Exception("No response object found");
			}
			
			ResultType rt = responseObject.getResult();
			if( rt==null ) {
				throw new Exception("No result found");
			}
			
			StatusType st = rt.getStatus(); 
			if( st == null ) {
				throw new Exception("No status found");
			}
		
			StatusCodeType sc = st.getStatusCode();
			if( sc == null ) {
				throw new Exception("No status code found");
			}
			
			String val = sc.getValue();
			if( val==null ) {
				throw new Exception("No value found");
			}
			
			if( val.equals("urn:oasis:names:tc:xacml:1.0:status:ok")==false ) {
				throw new XACMLPolicyException("Error status code received: " + val);
			}
			
			DecisionType dt = rt.getDecision();
			decision = dt.getDecision();
		} catch (Exception e) {
			throw new XACMLPolicyException(e);
		}
					
		return decision;
	}

	/**
	 * Get the element from the SAML assertion
	 * @param reponse
	 * @param oldRequestId
	 * @param l
	 * @return
	 * @throws GeneralSAMLException
	 * @throws XACMLUtilsException
	 */
	public Element[] parseResponse(Element reponse, String oldRequestId,
			ArchiveLogMessage l) throws GeneralSAMLException, XACMLUtilsException {

		XACMLAuthorizationResponse parser = new XACMLAuthorizationResponse(l);
		Response samlResponse = null;
		try {
			samlResponse = (Response) SAML2Utils.fromElement(reponse);
		} catch (ClassCastException e) {
			throw new XACMLUtilsException("Unable to understand the response given");
		}
		// The response refers to the request through InResponseTo
		String newId = samlResponse.getInResponseTo();
		if (newId == null || newId.equals(oldRequestId) == false) {
			throw new GeneralSAMLException("Request/response mismatch");
		}
		if (samlResponse.getAssertions().isEmpty()) {
			throw new XACMLUtilsException("No assertion found in the response");
		}
		return new Element[] { parser.getXACMLDecisionStatement(samlResponse.getAssertions().get(0)) };
	}

	/**
	 * This is a wrapper to updatePolicies
	 * @param policy
	 * @param samlAssertion
	 * @param l
	 * @throws XACMLPolicyException
	 * @throws XACMLUtilsException
	 * @throws GeneralSAMLException
	 */
    public void updatePolicy(Element policy, Element samlAssertion, ArchiveLogMessage l) throws XACMLPolicyException, XACMLUtilsException, GeneralSAMLException {
	    if( policy==null || samlAssertion==null ) 
	    	throw new XACMLPolicyException("Parameter mismatch");
	    
	    Element[] policies = new Element[1];
	    policies[0] = policy;
	    
	    updatePolicies(policies, samlAssertion, l);
    }

    /**
     * Update several policies
     * @param policies
     * @param samlAssertion
     * @param l
     * @throws XACMLUtilsException
     * @throws GeneralSAMLException
     */
	public void updatePolicies(Element[] policies, Element samlAssertion, ArchiveLogMessage l) throws XACMLUtilsException, GeneralSAMLException {
		PolicyRepositoryClient client = null;

		try {
			if (l.shouldLogFinest()) {
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException (e);
		}

		try {
			
			client.setContainer(container);
			client.setLogger(l);
			
			UpdatablePolicies upd = new UpdatablePolicies();
			upd.setAssertion(samlAssertion);
			HashMap<String,PolicyType> policy_map = new HashMap<String,PolicyType>();
			HashMap<String,PolicySetType> policy_set_map = new HashMap<String,PolicySetType>(); 
			PolicyType p;
			PolicySetType p2;
			for (int i = 0; i < policies.length; i++) {
				if ( policies[i].getLocalName().equals("Policy") ) {
					p = (PolicyType) SAML2Utils.fromElement(policies[i]);
					policy_map.put(p.getPolicyId(), p);
				}
				if ( policies[i].getLocalName().equals("PolicySet") ) {
					p2 = (PolicySetType) SAML2Utils.fromElement(policies[i]);
					policy_set_map.put(p2.getPolicySetId(), p2);
				}				
			}
			
			upd.setPolicyMap(policy_map);
			upd.setPolicySetMap(policy_set_map);
			
			client.update(upd);
		} catch (ConversationException e) {
			throw new XACMLUtilsException (e);
		}
	}
}
