/*
 * Times one large round trip against the policy repository. The test loads a big policy from test
 * data and a certificate and key from a JKS keystore, then issues a signed XUA token. With that
 * token it submits the policy through PolicyUtilsClient, then retrieves a policy set by id and
 * combines it into a new set, printing the elapsed milliseconds of each phase.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.junit.TestTools;
import com.lanbelor.pr.ConversationException;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.pr.PolicyUtilsException;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;
import com.tmed.log.util.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Test;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TestBigPolicy extends TestTools {
	@Test
	public void testBigPolicy() throws ParserConfigurationException, SAXException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, GeneralSAMLException, PolicyUtilsException,
			UnrecoverableKeyException, XACMLUtilsException, SignatureException, ConversationException,
			UnableToRetrievePolicyException {

		Element policy = getPolicy();
		X509Certificate cert = getCert();
		PrivateKey key = getKey();

		// Timing starts after the inputs are loaded, so the first measurement covers logger setup,
		// token issuance and submission.
		long start = System.currentTimeMillis();

		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"), "A", "A");
		// The audit logger is set to INFO for this run.
		LogFactory.getAuditLogger("A").setLevel(Level.parse("INFO"));

		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");

		XUASignedTokenIssuer s = new XUASignedTokenIssuer(l);
		// Token signed with the keystore's server1 certificate and key; the same material is used
		// for both the assertion and the later calls.
		Element token = s.createXUAToken("urn:example-vendor:sts", "admin", null, "urn:example-vendor", 800,
				cert, key, new String[] { "urn:example-vendor:polrep" });

		pu.submitPolicy(policy, token, l);

		long end = System.currentTimeMillis();
		long time = end - start;
		System.out.println("Submit policy took: " + time);
		// The clock is reset, so the second measurement covers only retrieval and combination.
		start = System.currentTimeMillis();
		// Retrieves the listed policy set and wraps it in a new set named "newPolicySetId" under
		// the permit-overrides combining algorithm.
		pu.retrievePolicySetsAndCreatePolicySet(
				new String[] { "EH112883381446791-2.16.840.1.113883.2.16.3.1.3.100.901.1.1.3.1-2.16.840.1.113883.2.16.3.1.3.100" },
				"urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides", "newPolicySetId", l);
		end = System.currentTimeMillis();
		time = end - start;
		System.out.println("Retrieve policy took: " + time);
	}

	public Element getPolicy() throws ParserConfigurationException, SAXException, IOException {
		XmlReader reader = new XmlReader();
		// The policy is the root element of the parsed test file.
		return reader.read(getInputStream("testData/bigpolicy.xml")).getDocumentElement();
	}

	private X509Certificate getCert() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		// Loads the keystore and returns the certificate stored under the server1 alias.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) { ks.load(in, "spirit".toCharArray()); }
		return (X509Certificate) ks.getCertificate("server1");
	}

	private PrivateKey getKey() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// Loads the keystore again, separately from getCert, and returns the private key stored
		// under the same server1 alias.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) { ks.load(in, "spirit".toCharArray()); }
		return (PrivateKey) ks.getKey("server1", "spirit".toCharArray());
	}
}
