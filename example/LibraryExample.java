/*
 * What a caller of the library writes: obtain and validate an assertion at the STS, submit a policy set
 * to the policy repository, retrieve it by id, combine policy sets and ask the PDP for a decision.
 * Run from the project root against the stand-ins (see README).
 */
import com.lanbelor.authentication.AuthenticationUtilsClient;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.FileInputStream;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LibraryExample {
	public static void main(String[] args) throws Exception {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Example"), "Example");

		// Authentication (keys SPIRIT_STS.* of lanbelor.properties)
		AuthenticationUtilsClient auth = new AuthenticationUtilsClient(l, "SPIRIT_STS");
		Assertion xua = auth.obtainXUAAssertion("alice", "secret", true);
		Assertion byPassword = auth.obtainAssertion("alice", "secret", "TREATMENT");
		Assertion byRole = auth.obtainAssertion("bob", "doctor", "TREATMENT", null);
		auth.validate(xua);
		System.out.println("STS issued and validated assertions for " + xua.getSubject().getNameID().getValue() + ", "
				+ byPassword.getSubject().getNameID().getValue() + " and " + byRole.getSubject().getNameID().getValue());

		// Policies (keys SPIRIT_POLICY_REPOSITORY.*)
		PolicyUtilsClient pu = PolicyUtilsClient.getInstance("SPIRIT_POLICY_REPOSITORY");
		PolicyRepositoryConfigurationContainer c = ClientPolicyRepositoryConfiguration.getInstance()
				.getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		Element token = new XUASignedTokenIssuer(l).createXUAToken("urn:example-vendor:sts", "admin", null,
				"urn:example-vendor", 800, c.getCertificate(), c.getSigning_key(), new String[] { "urn:example-vendor:polrep" });
		Element policySet = new XmlReader().read(new FileInputStream("testData/polpermit.xml")).getDocumentElement();
		pu.submitPolicy(policySet, token, l);
		Element[] sets = pu.retrievePolicySets(new String[] { "polpermit" }, l);
		System.out.println("Retrieved policy set " + sets[0].getAttribute("PolicySetId"));
		Document combined = pu.retrievePolicySetsAndCreatePolicySet(new String[] { "polpermit", "test" },
				"urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides", "combined", l);
		System.out.println("Combined into policy set " + combined.getDocumentElement().getAttribute("PolicySetId"));
		Element request = new XmlReader().read(new FileInputStream("testData/request.xml")).getDocumentElement();
		System.out.println("PDP decision: " + pu.requestAuthorization(combined.getDocumentElement(), request, l));
	}
}
