/*
 * Sends XACML policies to a policy repository as WS-Trust RequestSecurityToken SOAP calls, and
 * retrieves policies and policy sets through policy selectors. Submit, update and discard all take
 * the same path: createBody signs the policies into an assertion and wraps it in an RST whose
 * token type names the operation. createMessage then puts that RST in a SOAP 1.2 envelope with a
 * timestamp and the caller's SAML assertion in the security header, send posts it to the
 * configured URI, and parseResponse rejects malformed or denied replies. setContainer and
 * setLogger must both be called before any operation, and setLogger also builds the JAXB context
 * that parseResponse needs. Every method synchronizes on the instance, so calls on one client run
 * one at a time.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.pr.ConversationException;
import com.lanbelor.pr.PolicyRepositoryClient;
import com.lanbelor.pr.PolicyRepositoryInterface;
import com.lanbelor.pr.PolicySelectorByPolicyId;
import com.lanbelor.pr.PolicySelectorByPolicySetId;
import com.lanbelor.pr.PolicySelectorFactory;
import com.lanbelor.pr.Target;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.pr.UpdatablePolicies;
import com.lanbelor.pr.XACMLPolicyException;
import com.lanbelor.pr.XACMLPolicyRetrieveException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapAddressingException;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.wstrust13.ObjectFactory;
import com.lanbelor.wstrust13.RequestSecurityTokenResponseCollectionType;
import com.lanbelor.wstrust13.RequestSecurityTokenResponseType;
import com.lanbelor.wstrust13.RequestSecurityTokenType;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAMLXACMLv2 extends PolicyRepositoryClient implements PolicyRepositoryInterface {
	/**
	 * Logger for all operations; it stays null until setLogger is called, and the operations
	 * refuse to run while it is null.
	 */
	private ArchiveLogMessage l;
	/**
	 * Repository configuration supplying the endpoint URI, signing certificate, signing key and
	 * trusted certificates; set through setContainer.
	 */
	private PolicyRepositoryConfigurationContainer container;
	/**
	 * JAXB context for the com.lanbelor.wstrust13 package, built in setLogger and used by
	 * parseResponse to unmarshal replies; createBody builds its own context through
	 * createJaxbContext.
	 */
	JAXBContext jctx = null;

	/**
	 * Generic interface entry point: it accepts exactly one authentication token, which must be a
	 * DOM Element holding the SAML assertion, and hands off to the Element overload.
	 */
	@Override
	public synchronized void submit(Element[] policies, Object[] authenticationToken) throws SAMLXACMLConversationException {
		if (container == null || l == null)
			throw new IllegalStateException("No container or log passed");

		if (policies == null || authenticationToken == null || l == null)
			throw new SAMLXACMLConversationException("No policies or authentication token or logger was passed");

		if (container == null)
			throw new SAMLXACMLConversationException("Unable to read the configuration");

		if (authenticationToken.length != 1)
			throw new SAMLXACMLConversationException("Wrong authentication token passed");

		Element samlAssertion = null;
		try {
			// A token of any other type, such as a String, fails the cast here and is reported as
			// a token that is not understood.
			samlAssertion = (Element) authenticationToken[0];
		} catch (ClassCastException e) {
			throw new SAMLXACMLConversationException("Security token not understood");
		}

		try {
			submit(policies, samlAssertion);
		} catch (Exception e) {
			// The delegate already throws SAMLXACMLConversationException, so its failures come out
			// wrapped once more in a new one.
			throw new SAMLXACMLConversationException(e);
		}

	}

	/* 
	 * Discards a policy or policy set
	 */
	@Override
	public synchronized void discardPolicy(Element[] policy, Object[] samlAssertion) throws ConversationException {
		if (container == null || l == null)
			throw new IllegalStateException("No container or log passed");

		Element samlAssertionElement = null;
		try {
			// Only the first entry of the token array is read.
			samlAssertionElement = (Element) samlAssertion[0];
		} catch (ClassCastException e) {
			throw new ConversationException("The security token is not understood. A SAML Assertion as Element"
					+ "is required by this implementation");
		}

		try {
			// Same build, sign, send and check sequence as submit; the DISCARD type selects the
			// discard token type in the RST.
			Element body = createBody(policy, "DISCARD");
			SOAPMessage message = createMessage(body, samlAssertionElement);
			// The full request is printed only when finest logging is on, so the message is not
			// serialized in the normal case.
			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				printer.printMessage(message, "Request", baos);
				l.addFinest(baos.toString());
			}

			l.info("SAMLXACMLv2 send DISCARD to URI :" + container.getUri());
			SOAPMessage response = send(message, container.getUri());

			// Returning normally means the repository did not answer with a Deny status.
			parseResponse(response, message);
		} catch (Exception e) {
			throw new SAMLXACMLConversationException(e);
		}

	}

	/**
	 * Builds a SUBMIT request from the given policies, secures it with the assertion, sends it and
	 * checks the reply; any failure along the way becomes a SAMLXACMLConversationException.
	 */
	public synchronized void submit(Element[] policies, Element samlAssertion) throws SAMLXACMLConversationException {
		if (container == null || l == null)
			throw new IllegalStateException("No container or log passed");

		if (policies == null || samlAssertion == null)
			throw new SAMLXACMLConversationException("Unable to understand the parameters");

		try {
			Element body = createBody(policies, "SUBMIT");
			SOAPMessage message = createMessage(body, samlAssertion);
			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				printer.printMessage(message, "Request", baos);
				l.addFinest(baos.toString());
			}

			l.info("SAMLXACMLv2 send SUBMIT to URI :" + container.getUri());
			SOAPMessage response = send(message, container.getUri());
			parseResponse(response, message);
		} catch (Exception e) {
			throw new SAMLXACMLConversationException(e);
		}
	}

	/**
	 * Validates a repository reply: the reply must match the request, and the body must hold one
	 * RST response collection with exactly one response, which in turn carries exactly one
	 * Element. That element's StatusCode attribute decides the outcome: only
	 * "urn:epsos:status:Deny" fails, and any other value counts as success.
	 */
	private synchronized void parseResponse(SOAPMessage response, SOAPMessage request) throws SOAPException, SoapAddressingException,
			SAMLXACMLConversationException {
		// Check if response was received correctly
		SoapManipulation man = new SoapManipulation();
		man.matchRequestResponse(request, response);

		SOAPBody body = response.getSOAPBody();
		if (body == null)
			throw new SOAPException("No body found");

		// Whitespace may stand before the response collection: the first element child is read
		Node bodyNode = body.getFirstChild();
		while (bodyNode != null && !(bodyNode instanceof Element))
			bodyNode = bodyNode.getNextSibling();
		Element bodyElement = (Element) bodyNode;
		if (bodyElement == null)
			throw new SOAPException("No body element found");

		Unmarshaller unmarshaller;
		try {
			// jctx is built by setLogger, which every public caller has already required.
			unmarshaller = jctx.createUnmarshaller();

			// Unmarshalling with the declared type binds the element to the collection type
			// without needing a registered root mapping.
			JAXBElement<RequestSecurityTokenResponseCollectionType> rstrc = unmarshaller.unmarshal(bodyElement,
					RequestSecurityTokenResponseCollectionType.class);
			RequestSecurityTokenResponseCollectionType rstrcValue = rstrc.getValue();
			List<RequestSecurityTokenResponseType> rstrS = rstrcValue.getRequestSecurityTokenResponse();
			// A collection holding zero responses, or two or more, is rejected.
			if (rstrS.size() != 1) {
				throw new SOAPException("Invalid response format");
			}

			RequestSecurityTokenResponseType rstr = rstrS.get(0);

			if (rstr.getAny() == null || rstr.getAny().size() != 1)
				throw new SOAPException("Malformed response");

			Object status = rstr.getAny().get(0);
			if (!(status instanceof Element))
				throw new SOAPException("Invalid status message");
			Element statusEl = (Element) status;
			String value = statusEl.getAttribute("StatusCode");
			l.addFinest("Found value: " + value);
			// On Deny, the status element's text is carried in the exception message as the
			// reason.
			if (value.equals("urn:epsos:status:Deny")) {
				String reason = statusEl.getTextContent();
				throw new SAMLXACMLConversationException("Unable to submit the policy. " + reason);
			}
		} catch (JAXBException e) {
			// JAXB failures are logged and turned into SOAPException, which every caller then
			// wraps as a conversation exception.
			l.addError(e.getMessage(), e);
			throw new SOAPException(e);
		}
	}

	/**
	 * Builds a new JAXB context for the wstrust13 package on each call; a failure surfaces as
	 * XACMLUtilsException.
	 */
	private synchronized JAXBContext createJaxbContext() throws XACMLUtilsException {
		try {
			return JAXBContext.newInstance("com.lanbelor.wstrust13");
		} catch (JAXBException e1) {
			throw new XACMLUtilsException(e1);
		}
	}

	/**
	 * Builds the RST body element. The policies are first signed into an assertion with the
	 * container's certificate and key. Then an Issue request type is added, plus a token type that
	 * depends on the operation string, and the result is marshalled into a fresh DOM document with
	 * the signed assertion appended as the last child of the RST root.
	 */
	private synchronized Element createBody(Element[] policies, String type) throws XACMLUtilsException {
		if (container == null || l == null)
			throw new IllegalStateException("No container or log passed");

		XACMLPolicyStatement stmt = new XACMLPolicyStatement(l);

		Element assertion = stmt.createSignedXACMLPolicyAssertion(policies, container.getCertificate(),
				container.getSigning_key(), SAMLXACMLv2.class.getName(), container.getUri(), 800);

		// Java seems to lack a method for putting an unmarshalled object
		// into a new document
		// The following piece of code creates a RST
		JAXBContext jctx = createJaxbContext();
		ObjectFactory objFactory = new ObjectFactory();

		RequestSecurityTokenType rst = objFactory.createRequestSecurityTokenType();
		JAXBElement<String> requestType = objFactory
				.createRequestType("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		rst.getAny().add(requestType);

		// Only the exact strings UPDATE, SUBMIT and DISCARD add a token type; any other value,
		// such as lowercase "submit", produces an RST without one.
		if (type.equals("UPDATE")) {
			JAXBElement<String> tokenType = objFactory.createTokenType("urn:epsos:acs:acs:2010:updatepolicy");
			rst.getAny().add(tokenType);
		}
		if (type.equals("SUBMIT")) {
			JAXBElement<String> tokenType = objFactory.createTokenType("urn:epsos:acs:acs:2010:submitpolicy");
			rst.getAny().add(tokenType);
		}

		if (type.equals("DISCARD")) {
			JAXBElement<String> tokenType = objFactory.createTokenType("urn:epsos:acs:acs:2010:discardpolicy");
			rst.getAny().add(tokenType);
		}

		Document doc;
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps the wst-prefixed RST elements and the imported assertion
			// in their proper namespaces.
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
			Marshaller marshaller = jctx.createMarshaller();
			marshaller.marshal(new JAXBElement<RequestSecurityTokenType>(new QName(
					"http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityToken",
					"wst"), RequestSecurityTokenType.class, rst), doc);

			// Appending the found assertion
			Node newNode = doc.importNode(assertion, true);
			Element rstEl = doc.getDocumentElement();
			rstEl.appendChild(newNode);

			return rstEl;
		} catch (Throwable e) {
			throw new XACMLUtilsException(e);
		}
	}

	/**
	 * Basic send method
	 */
	private synchronized SOAPMessage send(SOAPMessage msg, String url) throws SOAPException,
			SoapFaultException, IOException {
	
		// A new sender is created for each call, and the logger is passed so it can report
		// transport details.
		return new SAMLXACML2Sender().send(msg, url, l);
	}

	/**
	 * Creates a SAMLXACMLv2 SOAP Message with a timestamp and the SAML assertion in its security header
	 * 
	 * @param body the request body
	 * @param samlAssertion the SAML assertion to add to the security header
	 * @return the secured SOAP message
	 * @throws SoapSecurityException
	 * @throws ParserConfigurationException
	 * @throws SOAPException
	 * @throws GeneralSAMLException
	 */
	public synchronized SOAPMessage createMessage(Element body, Element samlAssertion) throws SOAPException,
			ParserConfigurationException, SoapSecurityException, GeneralSAMLException {
		if (container == null || l == null)
			throw new IllegalStateException("No container or log passed");

		// Each request gets a fresh random UUID as its message id, passed into the SOAP
		// parameters.
		String messageId = UUID.randomUUID().toString();
		// create SoapMessage via SoapMessageCreator
		SoapMessageCreator creator = new SoapMessageCreator();
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(container.getUri(),
				"SOAP 1.2 Protocol"), "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue",
				messageId, null, null, null);
		// The body element is read into a document by XmlReader and becomes the SOAP body for the
		// endpoint's URI and the WS-Trust Issue action.
		SOAPMessage message = creator.createSoap(soap_parameter, new XmlReader().read(body));

		SoapSecurity sec = new SoapSecurity();
		Document newDoc = null;
		try {
			// The message is turned into a DOM Document so the security header can be edited, then
			// turned back into a SOAPMessage on return; the timestamp is added before the SAML
			// token.
			newDoc = SoapSecurity.toDocument(message);
			sec.addTimestamp(newDoc, 500);
			// If the element cannot be parsed as a SAML Assertion, the cast or conversion fails
			// and is reported as GeneralSAMLException.
			sec.addSamlToken(newDoc, (Assertion) SAML2Utils.fromElement(samlAssertion));
		} catch (Throwable e) {
			throw new GeneralSAMLException("Unable to add the element header", e);
		}

		return SoapSecurity.toSoap(newDoc);
	}

	@Override
	public synchronized Element[] retrievePolicies(String[] policyIds) throws SAMLXACMLConversationException {
		// Fetches policies by id through a signed selector: the selector is configured from the
		// container, then prepared, then fired against the repository URI, and its results are
		// returned as Elements.
		if (container == null || l == null)
			throw new IllegalStateException("No container or log passed");
		if (policyIds == null || policyIds.length == 0)
			throw new SAMLXACMLConversationException("No valid policy Ids found");

		// Retrieving policies
		PolicySelectorByPolicyId selector;
		try {
			selector = (PolicySelectorByPolicyId) PolicySelectorFactory
					.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_ID);
		} catch (IOException e1) {
			throw new SAMLXACMLConversationException(e1);
		}

		selector.setCertificate(container.getCertificate());
		selector.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		selector.setPolicyId(policyIds);
		selector.setPrivateKey(container.getSigning_key());
		selector.setTrustedCertificates(container.getTrusted_certs());

		try {
			// prepare must run before fire; it receives the issuer name, the URI and the logger.
			selector.prepare(SAMLXACMLv2.class.getCanonicalName(), container.getUri(), l);
			selector.fire(container.getUri(), l);
		} catch (XACMLPolicyException e) {
			throw new SAMLXACMLConversationException(e);
		} catch (XACMLPolicyRetrieveException e) {
			throw new SAMLXACMLConversationException(e);
		}

		return selector.getResultAsElement();
	}

	@Override
	public synchronized Element[] retrievePolicySets(String[] policySetIds) throws SAMLXACMLConversationException,
			UnableToRetrievePolicyException {
		if (container == null || l == null)
			throw new IllegalStateException("No container or log passed");

		if (policySetIds == null || policySetIds.length == 0)
			throw new SAMLXACMLConversationException("No valid policy Ids found");

		// Retrieving policy sets
		PolicySelectorByPolicySetId selector;
		try {
			selector = (PolicySelectorByPolicySetId) PolicySelectorFactory
					.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_SET_ID);
		} catch (IOException e1) {
			throw new SAMLXACMLConversationException(e1);
		}

		selector.setCertificate(container.getCertificate());
		selector.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		// The set ids go through setPolicyId, the same setter the policy selector uses.
		selector.setPolicyId(policySetIds);
		selector.setPrivateKey(container.getSigning_key());
		selector.setTrustedCertificates(container.getTrusted_certs());

		try {
			selector.prepare(SAMLXACMLv2.class.getCanonicalName(), container.getUri(), l);
			selector.fire(container.getUri(), l);
		} catch (XACMLPolicyException e) {
			throw new SAMLXACMLConversationException(e);
		} catch (XACMLPolicyRetrieveException e) {
			throw new SAMLXACMLConversationException(e);
		} catch (UnableToRetrievePolicyException e) {
			// UnableToRetrievePolicyException is rethrown unchanged, so callers can tell it apart
			// from other conversation failures.
			throw e;
		}

		return selector.getResultAsElement();
	}

	@Override
	public synchronized Element[] retrieve(Element request) throws SAMLXACMLConversationException {
		throw new SAMLXACMLConversationException("Not yet implemented");
	}

	@Override
	public synchronized Element[] retrieve(Target target) throws SAMLXACMLConversationException {
		throw new SAMLXACMLConversationException("Not yet implemented");
	}

	/**
	 * Converts every policy and policy set held in the UpdatablePolicies maps to DOM Elements and
	 * sends them in a single UPDATE request. The request is secured with the assertion that the
	 * policies object carries.
	 */
	@Override
	public synchronized void update(UpdatablePolicies policies) throws SAMLXACMLConversationException {
		if (policies == null)
			throw new SAMLXACMLConversationException("No policies to update");

		HashMap<String, PolicyType> policy = policies.getPolicyMap();
		HashMap<String, PolicySetType> policySet = policies.getPolicySetMap();

		// Creating a list of elements
		LinkedList<Element> li = new LinkedList<Element>();
		// Policies are collected before policy sets; within each group, the order follows HashMap
		// iteration and is not fixed.
		for (String policyId : policy.keySet()) {
			PolicyType p = policy.get(policyId);
			try {
				li.add(SAML2Utils.toElement(p));
			} catch (GeneralSAMLException e) {
				throw new SAMLXACMLConversationException(e);
			}
		}

		for (String policySetId : policySet.keySet()) {
			PolicySetType p = policySet.get(policySetId);
			try {
				li.add(SAML2Utils.toElement(p));
			} catch (GeneralSAMLException e) {
				throw new SAMLXACMLConversationException(e);
			}
		}

		// Copies the list into the array that createBody expects; for example, two policies and
		// one set give an array of three.
		int size = li.size();
		Element[] forBody = new Element[size];
		for (int i = 0; i < size; i++) {
			forBody[i] = li.get(i);
		}

		try {
			Element body = createBody(forBody, "UPDATE");
			// The assertion comes from the UpdatablePolicies object rather than from a separate
			// parameter.
			SOAPMessage message = createMessage(body, policies.getAssertion());
			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				printer.printMessage(message, "Request", baos);
				l.addFinest(baos.toString());
			}
			l.info("SAMLXACMLv2 send UPDATE to URI :" + container.getUri());
			SOAPMessage response = send(message, container.getUri());
			parseResponse(response, message);
		} catch (Exception e) {
			throw new SAMLXACMLConversationException(e);
		}
	}

	/**
	 * Stores the logger and builds the shared JAXB context; this call is required before any
	 * request, since parseResponse depends on that context.
	 */
	@Override
	public synchronized void setLogger(ArchiveLogMessage l) {
		if (l == null)
			throw new IllegalStateException("No logger was passed");
		this.l = l;
		try {
			jctx = JAXBContext.newInstance("com.lanbelor.wstrust13");
		} catch (JAXBException e) {
			// A failure to build the JAXB context leaves the client unusable and is raised as
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void setContainer(PolicyRepositoryConfigurationContainer container) {
		if (container == null)
			throw new IllegalStateException("No container was passed");
		// Any non-null container is accepted; its fields are read only when an operation runs.
		this.container = container;
	}
}
