/*
 * Exercises AuthenticationUtilsClient against the STS on port 8088 that TestTools starts.
 * Assertions are obtained with the boolean flag false and then true, with a purpose of use, and
 * with a role and an extra attribute. Issued assertions are validated both as objects and as DOM,
 * with and without an explicit STS URL. The failing cases expect AuthenticationUtilsException for
 * a wrong password, an edited assertion and an unknown configuration name.
 */
package com.lanbelor.authentication;

import static org.junit.Assert.assertEquals;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Obtains and validates assertions through the STS stand-in on port 8088.
 */
public class AuthenticationUtilsClientTest {
	private static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String STS = "http://localhost:8088/SpiritIdentityProvider2/STS";
	private static ArchiveLogMessage l = new ArchiveLogMessage(new Action("Test"), "Test");

	@BeforeClass
	public static void startStandIn() {
		// Touching TestTools first runs its static block, which also calls startStandIns, so on
		// first use the call is made twice.
		TestTools.startStandIns();
	}

	private static AuthenticationUtilsClient client() throws AuthenticationUtilsException {
		return new AuthenticationUtilsClient(l, "SPIRIT_STS");
	}

	/** Value of the first attribute with this name in the assertion's attribute statements. */
	private static String value(Assertion a, String name) {
		// Only the first attribute statement and the first value of the matching attribute are
		// read. An assertion with no attribute statements throws IndexOutOfBoundsException here.
		for (Attribute at : a.getAttributeStatements().get(0).getAttributes())
			if (name.equals(at.getName()))
				return at.getAttributeValues().get(0).getDOM().getTextContent().trim();
		return null;
	}

	@Test
	public void obtainXUAAssertionWithTextAndDigest() throws Exception {
		assertEquals("alice", client().obtainXUAAssertion("alice", "secret", false).getSubject().getNameID().getValue());
		assertEquals("alice", client().obtainXUAAssertion("alice", "secret", true).getSubject().getNameID().getValue());
	}

	@Test
	public void obtainAssertionWithPurposeOfUseAndWithRole() throws Exception {
		// The purpose of use passed in comes back as the value of the xspa purposeofuse attribute.
		Assertion a = client().obtainAssertion("alice", "secret", "TREATMENT");
		assertEquals("TREATMENT", value(a, "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse"));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		// The builder must be namespace-aware so that createElementNS yields an element in the
		// SAML 2.0 assertion namespace, which the client is given as an extra attribute.
		Element extra = doc.createElementNS(SAML2, "saml2:Attribute");
		extra.setAttribute("Name", "urn:test:ward");
		extra.appendChild(doc.createElementNS(SAML2, "saml2:AttributeValue")).setTextContent("cardiology");
		// The asserts below expect the second argument back as the subject role attribute and the
		// extra element as an attribute of its own.
		Assertion b = client().obtainAssertion("bob", "doctor", "TREATMENT", new Element[] { extra });
		assertEquals("bob", b.getSubject().getNameID().getValue());
		assertEquals("doctor", value(b, "urn:oasis:names:tc:xacml:2.0:subject:role"));
		assertEquals("cardiology", value(b, "urn:test:ward"));
	}

	@Test
	public void validateIssuedAssertion() throws Exception {
		AuthenticationUtilsClient client = client();
		Assertion a = client.obtainXUAAssertion("alice", "secret", false);
		client.validate(a);
		client.validate(a, new URL(STS));
		client.validate(SAML2Utils.toElement(a));
		client.validate(SAML2Utils.toElement(a), new URL(STS));
	}

	@Test(expected = AuthenticationUtilsException.class)
	public void wrongPasswordIsRefused() throws Exception {
		client().obtainXUAAssertion("alice", "wrong", false);
	}

	@Test(expected = AuthenticationUtilsException.class)
	public void tamperedAssertionIsInvalid() throws Exception {
		AuthenticationUtilsClient client = client();
		// The assertion is copied into a separate document before editing, so the signed original
		// stays unchanged. Replacing the NameID text must then make validation fail.
		Element copy = new XmlReader().read(SAML2Utils.toElement(client.obtainXUAAssertion("alice", "secret", false)))
				.getDocumentElement();
		copy.getElementsByTagNameNS(SAML2, "NameID").item(0).setTextContent("mallory");
		client.validate(copy);
	}

	@Test(expected = AuthenticationUtilsException.class)
	public void unknownConfigurationIsRefused() throws Exception {
		// The test expects the constructor itself to throw for a name the configuration lacks.
		new AuthenticationUtilsClient(l, "NO_SUCH_STS");
	}
}
