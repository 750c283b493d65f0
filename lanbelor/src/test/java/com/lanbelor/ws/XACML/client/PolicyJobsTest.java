/*
 * Drives PolicyUtilsClient and the policy selectors against the policy repository and the PDP on
 * port 8088. The signing certificate, key, trusted certificates and endpoints come from the
 * repository configuration. Retrieval tests compare the PolicyId or PolicySetId attributes of the
 * returned elements. Submit, update and discard run in sequence on one policy set. PDP tests send
 * testData/request.xml with one role filled in and read the decision. Error tests cover an
 * untrusted token, an untrusted signature, an answer checked against another query ID and an
 * unknown policy ID. The remaining tests cover selector isolation between threads, reply parsing
 * and TLS protocol choice.
 */
package com.lanbelor.ws.XACML.client;

import static org.junit.Assert.*;

import com.lanbelor.authentication.AuthenticationUtilsClient;
import com.lanbelor.junit.TestTools;
import com.lanbelor.pr.*;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.wstrust13.ObjectFactory;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLAuthorizationQueryCreator;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;
import org.opensaml.xacml.ctx.DecisionType.DECISION;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One test per policy client job against the stand-ins, then the error paths.
 */
public class PolicyJobsTest extends TestTools {
	static final String USR = "USR.12670546454641-GLOB.OID.TESTUSER_ENV.LOCAL.OS.2.PI-DOM-remote";
	static final String ALG = "urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides";
	static final String XACML = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	/**
	 * JUnit 4 creates a new instance for each test method, so these fields and the configuration
	 * are built again for every test.
	 */
	final ArchiveLogMessage l = new ArchiveLogMessage(new Action("T"), "T");
	final PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
	final PolicyRepositoryConfigurationContainer c;

	public PolicyJobsTest() throws Exception {
		c = ClientPolicyRepositoryConfiguration.getInstance().getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
	}

	@Test
	public void retrievesPolicies() throws Exception {
		// The index checks below rely on results coming back in the order of the requested IDs.
		Element[] p = pu.retrievePolicies(new String[] {"test", USR}, l);
		assertEquals("test", p[0].getAttribute("PolicyId"));
		assertEquals(USR, p[1].getAttribute("PolicyId"));
		PolicySelectorByPolicyId s = PolicySelectorByPolicyId.getInstance(l);
		s.setCertificate(c.getCertificate());
		s.setPrivateKey(c.getSigning_key());
		s.setTrustedCertificates(c.getTrusted_certs());
		s.setPolicyId(new String[] {USR});
		// prepare is called before fire, both with the repository URI, and results are read only
		// after fire.
		s.prepare("urn:test", c.getUri());
		s.fire(c.getUri());
		assertEquals(USR, s.getResultAsElement()[0].getAttribute("PolicyId"));
		assertEquals(USR, s.getResults().getPolicies().get(0).getPolicyId());
	}

	@Test
	public void retrievesPolicySets() throws Exception {
		assertEquals(USR, pu.retrievePolicySets(new String[] {USR}, l)[0].getAttribute("PolicySetId"));
		PolicySelectorByPolicySetId s = PolicySelectorByPolicySetId.getInstance(l);
		s.setCertificate(c.getCertificate());
		s.setPrivateKey(c.getSigning_key());
		s.setTrustedCertificates(c.getTrusted_certs());
		s.setPolicyId(new String[] {"test"});
		s.prepare("urn:test", c.getUri());
		s.fire(c.getUri());
		assertEquals("test", s.getResultAsElement()[0].getAttribute("PolicySetId"));
		assertEquals("test", s.getResults().getPolicySets().get(0).getPolicySetId());
	}

	@Test
	public void combinesRetrievedIntoNewSet() throws Exception {
		// getElementsByTagNameNS lists only descendants, so item 1 is the second nested set. That
		// is the USR set, given request order and no deeper PolicySet inside the first one.
		Element set = pu.retrievePolicySetsAndCreatePolicySet(new String[] {"test", USR}, ALG, "both", l).getDocumentElement();
		assertEquals("both", set.getAttribute("PolicySetId"));
		assertEquals(USR, ((Element) set.getElementsByTagNameNS(XACML, "PolicySet").item(1)).getAttribute("PolicySetId"));
		set = pu.retrievePoliciesAndCreatePolicySet(new String[] {USR}, ALG, "one", l).getDocumentElement();
		assertEquals("one", set.getAttribute("PolicySetId"));
		assertEquals(USR, ((Element) set.getElementsByTagNameNS(XACML, "Policy").item(0)).getAttribute("PolicyId"));
	}

	@Test
	public void preparesSignedPolicySetQuery() throws Exception {
		Element q = pu.prepareRetrieveAndCreatePolicySet(new String[] {"test"}, l).getPolicy();
		XACMLPolicyQueryType query = (XACMLPolicyQueryType) SAML2Utils.fromElement(q);
		assertEquals("test", query.getPolicySetIdReferences().get(0).getValue());
		// The prepared query is built and signed but never sent. verifySignature throws when the
		// signature does not match a trusted certificate.
		PolicyUtilsClient.verifySignature(query.getSignature(), l, c.getTrusted_certs());
	}

	@Test
	public void submitsUpdatesDiscards() throws Exception {
		Element set = new XmlReader().read(getInputStream("testData/polpermit.xml")).getDocumentElement();
		// A fixed ID lets the test retrieve the submitted set back. The helper rule reads the
		// Effect of its first Rule.
		set.setAttribute("PolicySetId", "jobs");
		// Each write gets a fresh signed XUA token made with the repository configuration's own
		// certificate and key.
		pu.submitPolicy(set, token(c.getCertificate(), c.getSigning_key()), l);
		assertEquals("Permit", rule(pu.retrievePolicySets(new String[] {"jobs"}, l)[0]));
		((Element) set.getElementsByTagNameNS(XACML, "Rule").item(0)).setAttribute("Effect", "Deny");
		pu.updatePolicy(set, token(c.getCertificate(), c.getSigning_key()), l);
		assertEquals("Deny", rule(pu.retrievePolicySets(new String[] {"jobs"}, l)[0]));
		// After discard, retrieving the ID must raise UnableToRetrievePolicyException; any other
		// exception fails the test.
		pu.discardPolicy(set, token(c.getCertificate(), c.getSigning_key()), l);
		try {
			pu.retrievePolicySets(new String[] {"jobs"}, l);
			fail("discarded policy set retrieved");
		} catch (UnableToRetrievePolicyException expected) {
		}
	}

	@Test
	public void asksPdp() throws Exception {
		// The first argument is null. The requests differ only in their first AttributeValue:
		// doctor is expected to give Permit and visitor Deny.
		assertEquals(DECISION.Permit, pu.requestAuthorization(null, request("doctor"), l));
		assertEquals(DECISION.Deny, pu.requestAuthorization(null, request("visitor"), l));
	}

	@Test
	public void parsesPdpAnswer() throws Exception {
		XACMLAuthorizationQueryCreator q = new XACMLAuthorizationQueryCreator(l);
		SOAPMessage answer = askPdp(q);
		// The PDP answer is taken from the first child of the SOAP body. It is copied into its own
		// document and passed through workaround, then handed to parseResponse with the ID that
		// createQuery recorded.
		Element response = PolicyUtils.workaround(new XmlReader().read((Element) answer.getSOAPBody().getFirstChild())).getDocumentElement();
		Element stmt = pu.parseResponse(response, q.queryId, l)[0];
		assertEquals("Permit", stmt.getElementsByTagNameNS("*", "Decision").item(0).getTextContent());
	}

	@Test(expected = ConversationException.class)
	public void unknownPolicyIdFails() throws Exception {
		// The expected exception here is ConversationException, unlike the
		// UnableToRetrievePolicyException caught after a discard.
		pu.retrievePolicies(new String[] {"no-such-policy"}, l);
	}

	@Test
	public void untrustedTokenIsRefused() throws Exception {
		// A new 1024-bit key pair with a self-signed certificate, held in no trust store, signs
		// the token.
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		Element set = new XmlReader().read(getInputStream("testData/poldeny.xml")).getDocumentElement();
		try {
			pu.submitPolicy(set, token(untrusted(kp), kp.getPrivate()), l);
			fail("submit with an untrusted token accepted");
		} catch (XACMLUtilsException e) {
			// The refusal arrives as an XACMLUtilsException whose message contains this text.
			assertTrue(e.getMessage().contains("Unable to submit the policy"));
		}
	}

	@Test(expected = XACMLPolicyException.class)
	public void answerToAnotherRequestFails() throws Exception {
		// The answer belongs to the real query, so checking it against a different ID must raise
		// XACMLPolicyException.
		PolicyUtilsClient.getResponseData(askPdp(new XACMLAuthorizationQueryCreator(l)), l, "_another-request");
	}

	@Test(expected = ValidationException.class)
	public void untrustedSignatureFails() throws Exception {
		XACMLAuthorizationQueryCreator q = new XACMLAuthorizationQueryCreator(l);
		SOAPMessage answer = askPdp(q);
		X509Certificate other = untrusted(X509CertificateCreator.generateRSAKeyPair(1024));
		// The assertion's signature is genuine, but it is checked only against an unrelated
		// certificate, so ValidationException is expected.
		PolicyUtilsClient.verifySignature(PolicyUtilsClient.getResponseData(answer, l, q.queryId).getAssertions().get(0).getSignature(), l,
				new X509Certificate[] {other});
	}

	@Test
	public void eachThreadKeepsItsOwnSelector() throws Exception {
		PolicySelectorByPolicyId byId = PolicySelectorByPolicyId.getInstance(l);
		byId.setCertificate(c.getCertificate());
		byId.setPrivateKey(c.getSigning_key());
		byId.setPolicyId(new String[] {"mine"});
		PolicySelectorByPolicySetId bySet = PolicySelectorByPolicySetId.getInstance(l);
		bySet.setCertificate(c.getCertificate());
		bySet.setPrivateKey(c.getSigning_key());
		bySet.setPolicyId(new String[] {"mine"});
		// The other thread gets its own selector instances from getInstance, so the IDs set in
		// this thread stay mine, as the asserts below require.
		Thread other = new Thread(() -> {
			PolicySelectorByPolicyId.getInstance(l).setPolicyId(new String[] {"other"});
			PolicySelectorByPolicySetId.getInstance(l).setPolicyId(new String[] {"other"});
		});
		other.start();
		other.join();
		byId.prepare("urn:test", c.getUri());
		bySet.prepare("urn:test", c.getUri());
		assertEquals("mine", ((XACMLPolicyQueryType) SAML2Utils.fromElement(byId.getPolicy())).getPolicyIdReferences().get(0).getValue());
		assertEquals("mine", ((XACMLPolicyQueryType) SAML2Utils.fromElement(bySet.getPolicy())).getPolicySetIdReferences().get(0).getValue());
	}

	@Test
	public void repositoryReplyWithLeadingWhitespaceIsRead() throws Exception {
		// parseResponse is private, so it is reached by reflection. The reply body starts with a
		// newline and spaces before the collection element. The test passes when invoke throws
		// nothing.
		SAMLXACMLv2 client = new SAMLXACMLv2();
		client.setLogger(l);
		// This is the shared tail of both WS-Addressing headers, so the reply's RelatesTo carries
		// the same urn:uuid:1 as the request's MessageID.
		String wsa = " xmlns:wsa=\"" + SoapMessageCreator.WSA + "\">urn:uuid:1</wsa:";
		SOAPMessage request = soap("<wsa:MessageID" + wsa + "MessageID>", "");
		SOAPMessage reply = soap("<wsa:RelatesTo" + wsa + "RelatesTo>", "\n  <wst:RequestSecurityTokenResponseCollection xmlns:wst=\"" + ObjectFactory.WST
				+ "\"><wst:RequestSecurityTokenResponse><Status StatusCode=\"urn:epsos:status:Success\"/></wst:RequestSecurityTokenResponse>"
				+ "</wst:RequestSecurityTokenResponseCollection>");
		Method parse = SAMLXACMLv2.class.getDeclaredMethod("parseResponse", SOAPMessage.class, SOAPMessage.class);
		parse.setAccessible(true);
		parse.invoke(client, reply, request);
	}

	@Test
	public void defaultTlsSettingsHandshake() throws Exception {
		new AuthenticationUtilsClient(l, "SPIRIT_STS");
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only a key manager is supplied; null trust managers and a null random source leave those
		// to the JDK defaults.
		ctx.init(HttpsSocketSetup.getInstance().getPrivateKeyManager(c.getKeystoreByteArray(), "spirit".toCharArray()), null, null);
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0)) {
			new Thread(() -> {
				// Accepts exactly two connections, one for each handler name in the loop below.
				for (int i = 0; i < 2; i++)
					try (SSLSocket s = (SSLSocket) server.accept()) {
						s.startHandshake();
					} catch (Exception e) {
						// the client side reports the failure
					}
			}).start();
			for (String handler : new String[] {"SAMLXACML", "WS-TRUST"})
				try (SSLSocket s = (SSLSocket) ClientHTTPSSocket.getSocketFactory(handler).createSocket("localhost", server.getLocalPort())) {
					s.startHandshake();
					// Both socket factories must negotiate TLS 1.2 with a server that offers its
					// default protocols.
					assertEquals("TLSv1.2", s.getSession().getProtocol());
				}
		}
	}

	private static SOAPMessage soap(String header, String body) throws Exception {
		String env = "<env:Envelope xmlns:env=\"" + SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE + "\"><env:Header>" + header + "</env:Header><env:Body>" + body
				+ "</env:Body></env:Envelope>";
		// The text is parsed as SOAP 1.2, which matches the envelope namespace written into the
		// string.
		return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(null, new ByteArrayInputStream(env.getBytes("UTF-8")));
	}

	private SOAPMessage askPdp(XACMLAuthorizationQueryCreator q) throws Exception {
		q.setCertificate(c.getCertificate());
		q.setPrivateKey(c.getSigning_key());
		q.setDestination(c.getPdpURI());
		// Every PDP query built here asks about the doctor role, which the PDP tests expect to be
		// permitted.
		q.createRequest(request("doctor"));
		// createQuery runs after the setters and createRequest, and it stores its ID in q.queryId,
		// which callers read after this method returns.
		return new SOAPEnvelopeSAMLXACML().send(c.getPdpURI(), q.createQuery(), l);
	}

	private Element request(String role) throws Exception {
		Document d = new XmlReader().read(getInputStream("testData/request.xml"));
		// The first AttributeValue anywhere in the document is replaced, whatever its namespace.
		d.getElementsByTagNameNS("*", "AttributeValue").item(0).setTextContent(role);
		return d.getDocumentElement();
	}

	private Element token(X509Certificate cert, PrivateKey key) throws Exception {
		// The issuer, subject, audience list and the value 800 are fixed, so only the signing
		// certificate and key differ between the trusted and untrusted cases.
		return new XUASignedTokenIssuer(l).createXUAToken("urn:example-vendor:sts", "admin", null, "urn:example-vendor", 800, cert, key,
				new String[] {"urn:example-vendor:polrep"});
	}

	private static X509Certificate untrusted(KeyPair kp) throws Exception {
		return new X509CertificateCreator().generateSelfSignedCertificate("CN=Untrusted", new Date(), new Date(), kp);
	}

	private static String rule(Element policySet) {
		// Returns the Effect of the first Rule anywhere under the set, in document order.
		return ((Element) policySet.getElementsByTagNameNS(XACML, "Rule").item(0)).getAttribute("Effect");
	}
}
