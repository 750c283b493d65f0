/*
 * JUnit tests for the policy repository client: they obtain a client by implementation name, call
 * its retrieve, submit, discard, update and authorization operations, and check how it reads a
 * signed SAML response. Tests that talk to the repository first build an XUA token from a
 * certificate and private key loaded from a test keystore, and take their policies from permit and
 * deny XML files under testData. Response tests go through createResponse, which wraps the SAML
 * Response from createBody in a SOAP message. createBody calls sign, which makes a fresh RSA key
 * pair and self-signed certificate and stores that certificate in certs for later verification.
 * Tests without assertions pass whenever the called operation throws nothing.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.junit.TestTools;
import com.lanbelor.pr.ConversationException;
import com.lanbelor.pr.PolicySelectorByPolicySetId;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.pr.PolicyUtilsException;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.pr.XACMLPolicyException;
import com.lanbelor.pr.XACMLPolicyRetrieveException;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.BasicConfigurator;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyStatementTypeImplBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.impl.X509CertificateBuilder;
import org.opensaml.xml.signature.impl.X509DataBuilder;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * getInputStream is not declared here, so it comes from TestTools; every testData file below is
 * opened through it.
 */
public class PolicyUtilsTestClient extends TestTools{

	
	/**
	 * Written only by sign(), which runs inside createResponse, so testVerifySignature must build
	 * its response before reading this. JUnit makes a new instance for each test method, so the
	 * value never carries from one test to another.
	 */
	private X509Certificate certs;
	/**
	 * Runs once before any test: OpenSAML's builder, marshaller and unmarshaller registries stay
	 * empty until DefaultBootstrap.bootstrap() fills them, and the Configuration lookups in
	 * createBody and sign depend on that. BasicConfigurator sends log4j output to the console.
	 */
	@BeforeClass 
	public static void bootstrapOpenSaml() throws ConfigurationException{
		DefaultBootstrap.bootstrap();
		BasicConfigurator.configure();
	}

	/**
	 * Passes if the factory returns a client for a known implementation name without throwing.
	 */
	@Test
	public void testPolicyUtils() throws PolicyUtilsException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		Assert.assertNotNull(pu);
	}
	
	/**
	 * Passes only if the constructor rejects the unknown name with PolicyUtilsException; the
	 * assertNotNull is reached only when no exception is thrown, and the test then fails.
	 */
	@Test (expected=PolicyUtilsException.class)
	public void testNoImpl() throws PolicyUtilsException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = new PolicyUtilsClient("NO_SUCH_IMPLEMENTATION");
		Assert.assertNotNull(pu);
	}

	/**
	 * Asks for the same policy id twice and combines the results under the permit-overrides
	 * algorithm into a policy set with a new id. There is no assertion: the test passes if nothing
	 * is thrown.
	 */
	@Test
	public void testRetrieveAndCreatePolicySetStringArrayStringString() throws PolicyUtilsException, ParserConfigurationException, XACMLPolicyRetrieveException, XACMLPolicyException, IOException, GeneralSAMLException, XACMLUtilsException, ConversationException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		pu.retrievePoliciesAndCreatePolicySet(
				new String[]{
						"test",
				"test"},
				"urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides",
				"newPolicySetId",
				l);
	}
	
	/**
	 * Same shape as the test above, but the ids name policy sets rather than policies.
	 */
	@Test
	public void testRetrievePolicySetsAndCreatePolicySetStringArrayStringString() throws PolicyUtilsException, ParserConfigurationException, GeneralSAMLException, XACMLUtilsException, ConversationException, UnableToRetrievePolicyException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		pu.retrievePolicySetsAndCreatePolicySet(
				new String[]{
						"test",
						"test"},
						"urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides",
						"newPolicySetId",
						l);
	}

	/**
	 * The token issuer signs with the key and certificate read from the same keystore alias, so
	 * the two form a matching pair.
	 */
	@Test
	public void testSubmitPolicy() throws PolicyUtilsException, XACMLUtilsException, GeneralSAMLException, SignatureException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, ParserConfigurationException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		XUASignedTokenIssuer s = new XUASignedTokenIssuer(l);
		// The string arrays and URNs are passed through unchanged; the null and the numeric
		// argument are given exactly as the issuer's signature expects them.
		Element token = s.createXUAToken(
				"urn:example-vendor:sts", 
				"admin",
				null, 
				"urn:example-vendor",
				800, 
				getCert(), 
				getKey(), new String[]{"urn:example-vendor:polrep"});
		// Index 0 of createPolicySet is the permit policy, so only that one is submitted.
		pu.submitPolicy(createPolicySet()[0], token, l);
	}
	
	@Test
	public void testDiscardPolicy() throws Throwable {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		XUASignedTokenIssuer s = new XUASignedTokenIssuer(l);
		Element token = s.createXUAToken(
				"urn:example-vendor:sts", 
				"admin",
				null, 
				"urn:example-vendor",
				800, 
				getCert(), 
				getKey(), new String[]{"urn:example-vendor:polrep"});
		// Discards the same permit policy that testSubmitPolicy submits, using an identical token.
		pu.discardPolicy(createPolicySet()[0], token, l);
	}
	
	@Test
	public void testSubmitPolicies() throws Exception {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		XUASignedTokenIssuer s = new XUASignedTokenIssuer(l);
		Element token = s.createXUAToken(
				"urn:example-vendor:sts", 
				"admin",
				null, 
				"urn:example-vendor",
				800, 
				getCert(), 
				getKey(), new String[]{"urn:example-vendor:polrep"});
		// Sends both the permit and the deny policy in one call.
		pu.submitPolicies(createPolicySet(), token, l);
	}
	
	@Test
	public void testUpdatePolicies() throws PolicyUtilsException, GeneralSAMLException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, SignatureException, IOException, XACMLUtilsException, ParserConfigurationException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		XUASignedTokenIssuer s = new XUASignedTokenIssuer(l);
		Element token = s.createXUAToken(
				"urn:example-vendor:sts", 
				"admin",
				null, 
				"urn:example-vendor",
				800, 
				getCert(), 
				getKey(), new String[]{"urn:example-vendor:polrep"});
		// Updates both policies with the same token shape as the submit tests.
		pu.updatePolicies(createPolicySet(), token, l);
	}
	@Test
	public void testGetResponseData() throws XACMLPolicyException, GeneralSAMLException, SOAPException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, ConfigurationException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException, PolicyUtilsException, UnableToRetrievePolicyException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		// The "OLDID" passed here is the same string set as the Response ID and InResponseTo in
		// createBody and handed to the SoapParameter in createResponse. createBody adds exactly
		// one assertion, hence the expected size of 1.
		Response res = PolicyUtilsClient.getResponseData(createResponse(),l,"OLDID");
		Assert.assertEquals(1,res.getAssertions().size());
	}
	@Test
	public void testVerifySignature() throws InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, XACMLPolicyException, GeneralSAMLException, SOAPException, ConfigurationException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException, ValidationException, PolicyUtilsException, UnableToRetrievePolicyException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		Response res = PolicyUtilsClient.getResponseData(createResponse(),l,"OLDID");
		Assert.assertEquals(1,res.getAssertions().size());
		// certs now holds the self-signed certificate that sign() made for this very response, so
		// it matches the key that signed the assertion.
		PolicyUtilsClient.verifySignature(res.getAssertions().get(0).getSignature(), l, new X509Certificate[]{certs});
	}
	@Test
	public void testGetPoliciesFromResponse() throws InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, XACMLPolicyException, GeneralSAMLException, SOAPException, ConfigurationException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException, PolicyUtilsException, UnableToRetrievePolicyException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		Response res = PolicyUtilsClient.getResponseData(createResponse(),l,"OLDID");
		Assert.assertNotNull(res.getAssertions().get(0).getStatements().get(0));
		// The cast holds because createBody adds the XACMLPolicyStatementType as the assertion's
		// first and only statement.
		Assert.assertEquals(1,((XACMLPolicyStatementType)res.getAssertions().get(0).getStatements().get(0)).getPolicySets().size());
		// Extracts the policy-set elements from the response; one policy set went in, so exactly
		// one element is expected back.
		Element[] m = PolicyUtilsClient.getPoliciesFromResponse(res, PolicyUtils.IDENTIFIER_TYPE.POLICY_SET,l);
		Assert.assertEquals(1,m.length);
	}
	
	@Test
	public void testRetrieveAndCreatePolicySetStringArrayStringStringString() throws PolicyUtilsException, ParserConfigurationException, XACMLPolicyRetrieveException, XACMLPolicyException, IOException, GeneralSAMLException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		// Only checks that a selector object comes back for a single id; nothing is sent to the
		// repository or asserted beyond non-null.
		PolicySelectorByPolicySetId pid = pu.prepareRetrieveAndCreatePolicySet(
				new String[]{
					"fake"},l);
		Assert.assertNotNull(pid);
	}
	
	@Test
	public void testRequestAuthzDecision() throws PolicyUtilsException, XACMLPolicyException, ParserConfigurationException, SAXException, IOException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		// Evaluates the request context against the permit policy.
		DecisionType.DECISION value = pu.requestAuthorization(
				createPolicySet()[0]
				, 
				 createRequestContext(), l);
		// Only prints on Permit; a Deny or any other decision still lets the test pass.
		if (value.equals(DecisionType.DECISION.Permit))
			System.out.println("OK! ");
	}
	
	private Element createRequestContext() throws ParserConfigurationException, SAXException, IOException {
		// Parses testData/request.xml and returns its root element as the XACML request context.
		Document request = new XmlReader().read(getInputStream("testData/request.xml"));
return	request.getDocumentElement();
	}
	
	private X509Certificate getCert() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// Loads the JKS test keystore on every call; getKey repeats the load, so each token
		// creation reads the file twice.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) { ks.load(in, "spirit".toCharArray()); }
		// KeyStore.getCertificate returns null when the alias is absent, which would pass a null
		// certificate on to the token issuer.
		return (X509Certificate) ks.getCertificate("server1");
	}
	

	private PrivateKey getKey() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) { ks.load(in, "spirit".toCharArray()); }
// The key password matches the store password here; a different key password would make getKey
// throw UnrecoverableKeyException.
return (PrivateKey) ks.getKey("server1", "spirit".toCharArray());
	}
	
	private SOAPMessage createResponse() throws SOAPException, ConfigurationException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, GeneralSAMLException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException {
		// A new random message id is generated per call, while "OLDID" stays fixed so the response
		// can be matched to the request id.
		UUID msg_id = UUID.randomUUID();
		// Endpoint, namespace and ids go into the SOAP header parameters; createBody's element is
		// passed as its owner document so the whole signed Response becomes the SOAP body.
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint("fake", "SOAP 1.2 Protocol"), "http://www.oasis-open.org/committees/security",
				null, msg_id.toString(), "OLDID", null);
 // create the body with the request
		Element body = createBody();

    		// and transform it in a soap message
		return new SoapMessageCreator().createSoap(soap_parameter, body
				.getOwnerDocument());
	}
	/**
	 * Reads each policy file into its own DOM document, so the two elements share no owner
	 * document.
	 */
	private Element[] createPolicySet() throws ParserConfigurationException {
		Element el = null;
		try {
			el = new XmlReader().read(getInputStream("testData/polpermit.xml")).getDocumentElement();
		} catch (SAXException e1) {
			throw new IllegalStateException(e1);
		} catch (IOException e1) {
			throw new IllegalStateException(e1);
		}
		Element el1 = null;
		try {
			el1 = new XmlReader().read(getInputStream("testData/poldeny.xml")).getDocumentElement();
		} catch (SAXException e1) {
			throw new IllegalStateException(e1);
		} catch (IOException e1) {
			throw new IllegalStateException(e1);
		}
		// Index 0 is always the permit policy and index 1 the deny policy; tests that take [0]
		// rely on this order. A file that fails to read ends the test with IllegalStateException.
		Element[] els = new Element[2];
		els[0]=el;
		els[1]=el1;
		return els ;
	}
	private Element createBody() throws ConfigurationException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, SecurityException, java.security.SignatureException, IllegalStateException, GeneralSAMLException, SignatureException, MarshallingException, UnmarshallingException, ParserConfigurationException {
		// Bootstraps OpenSAML again; the class-level setup already did this, and the call keeps
		// the method usable on its own.
		DefaultBootstrap.bootstrap();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"),"A");
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

		// The builder is looked up under the XACML 2.0 element name from the XACML-SAML profile,
		// and buildObject then fixes the profile namespace, the local name XACMLPolicyStatement
		// and the prefix xacml-saml.
		XACMLPolicyStatementTypeImplBuilder stmtBuilder = (XACMLPolicyStatementTypeImplBuilder) builderFactory.getBuilder(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20);
		XACMLPolicyStatementType stmt = stmtBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion", "XACMLPolicyStatement", "xacml-saml");
		Element el = null;
		try {
			el = new XmlReader().read(getInputStream("testData/polpermit.xml")).getDocumentElement();
		} catch (SAXException e1) {
			throw new IllegalStateException(e1);
		} catch (IOException e1) {
			throw new IllegalStateException(e1);
		}
		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		Unmarshaller policySetUnmarshaller = unmarshallerFactory.getUnmarshaller(PolicySetType.DEFAULT_ELEMENT_NAME);
		// Exactly one policy set, read from polpermit.xml, goes into the statement, so
		// testGetPoliciesFromResponse expects exactly one policy set and one returned element. A
		// file that cannot be read ends the test with IllegalStateException.
		PolicySetType p = (PolicySetType) policySetUnmarshaller.unmarshall(el);
		stmt.getPolicySets().add(p);

		l.addFinest("Creating the response");
		// Response ID and InResponseTo are both "OLDID"; the response tests pass that same value
		// to getResponseData.
		ResponseBuilder rb = (ResponseBuilder) builderFactory.getBuilder(Response .DEFAULT_ELEMENT_NAME);
		Response r = rb.buildObject();
		r.setVersion(SAMLVersion.VERSION_20);
		r.setID ("OLDID");
		r.setInResponseTo("OLDID");

		r.setIssueInstant(new DateTime());

		IssuerBuilder ib = (IssuerBuilder) builderFactory .getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer i = ib.buildObject();
		i.setValue("http://issuer.example");
		r.setIssuer(i);
		// The assertion gets a random id on each call and its own Issuer object with the same
		// value as the Response issuer.
		AssertionBuilder ab = (AssertionBuilder) builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion assertion = ab.buildObject();
		assertion.setID(UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		IssuerBuilder ib1 = (IssuerBuilder) builderFactory  .getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer i1 = ib1.buildObject();
		i1.setValue("http://issuer.example");
		assertion.setIssuer(i1);
		// The statement and assertion are single entries, which the tests check with size 1 and
		// get(0).
		assertion.getStatements().add(stmt);
		r.getAssertions().add(assertion);
		StatusBuilder statusBuilder = (StatusBuilder) builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status status = statusBuilder.buildObject();
		StatusCodeBuilder scb = (StatusCodeBuilder) builderFactory  .getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode sc = scb.buildObject();
		// Status is the SAML 2.0 Success code, so the response reports a successful operation.
		sc.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");
		status.setStatusCode(sc);
		r.setStatus(status);
		
		// sign() returns an unsigned Signature carrying the credential and KeyInfo; it is also
		// where certs is filled.
		Signature signature = sign();
		// The signature must be attached before marshalling so the marshaller places its element
		// inside the assertion's DOM.
		assertion.setSignature(signature);
		MarshallerFactory responseMF = Configuration.getMarshallerFactory();
		Marshaller marshaller = responseMF .getMarshaller(Response.DEFAULT_ELEMENT_NAME);
		Element responseElement = marshaller.marshall(r);
		// Signing has to come after marshall: OpenSAML computes the signature over the marshalled
		// DOM, and calling signObject earlier would find no DOM to sign.
		Signer.signObject(signature);
		try {
			// Prints the signed response to standard output for inspection; a write failure is
			// only printed and does not fail the test.
			new XmlSerializer().serialize(responseElement, System.out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseElement;
	}	
		/**
		 * Builds the Signature object the assertion is later signed with, without computing the
		 * signature value yet. Each call creates a new key pair and certificate and overwrites
		 * certs.
		 */
		private Signature sign() throws CertificateEncodingException, InvalidKeyException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException {

			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

			// A fresh 1024-bit RSA key pair per call, so no signature from one response verifies
			// against another response's certificate.
			KeyPair key = X509CertificateCreator.generateRSAKeyPair(1024);                 
			X509CertificateCreator cert_creator = new X509CertificateCreator();   
			// The certificate is self-signed with the same key pair, with subject CN=Test Issuer;
			// both dates are taken from the current time.
			X509Certificate cert = cert_creator.generateSelfSignedCertificate("CN=Test Issuer", new Date(), new Date(), key);
			certs=cert;
			PublicKey pk = key.getPublic();
			PrivateKey sk = key.getPrivate();

			KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
			KeyInfo keyInfo = keyInfoBuilder.buildObject();

			X509DataBuilder x509databuilder = (X509DataBuilder) builderFactory.getBuilder(org.opensaml.xml.signature.X509Data.DEFAULT_ELEMENT_NAME);
			X509Data x509Data = x509databuilder.buildObject();

			X509CertificateBuilder x509CertificateBuilder = (X509CertificateBuilder) builderFactory.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
			org.opensaml.xml.signature.X509Certificate certXMLAssertion = x509CertificateBuilder.buildObject(); 
			// KeyInfo carries the Base64 DER encoding of the certificate, so the signed XML brings
			// along the certificate of its signing key.
			certXMLAssertion.setValue(Base64.encodeBytes(cert.getEncoded()));
			x509Data.getX509Certificates().add(certXMLAssertion);
			keyInfo.getX509Datas().add(x509Data);

			SignatureBuilder signatureBuilder = (SignatureBuilder) builderFactory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
			Signature assertionSignature = signatureBuilder.buildObject();

			assertionSignature.setKeyInfo(keyInfo); 

			// The credential holds both halves of the key pair: the private key signs, and the
			// public key is the one certs vouches for.
			BasicCredential credential = SecurityHelper.getSimpleCredential(pk, sk);

			assertionSignature.setSigningCredential(credential);
			// Exclusive canonicalization with RSA-SHA1; a verifier has to accept these algorithm
			// URIs for the signature to check out.
			assertionSignature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
			assertionSignature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
			return assertionSignature;
	}

}
