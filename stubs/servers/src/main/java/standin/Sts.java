/*
 * Stand-in for the STS of the client library: issues a signed SAML 2.0 assertion for a known user
 * whose UsernameToken password (text or digest) matches, or which carries no password, and
 * validates assertions by their signature and time window.
 */
package standin;

import static standin.StandInServer.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.w3c.dom.Element;

class Sts {
	private static final String TRUST = WST + "/";
	private final Properties users = new Properties();

	/** Reads the user=password lines. */
	Sts(String usersFile) throws Exception {
		try (InputStream in = new FileInputStream(usersFile)) {
			users.load(in);
		}
	}

	synchronized Element answer(Element header, Element rst) throws Exception {
		String type = text(rst, WST, "RequestType");
		if ((TRUST + "Validate").equals(type))
			return validate(rst);
		if (!(TRUST + "Issue").equals(type))
			throw new Fault("Unsupported request type " + type);
		Element token = first(header, WSSE, "UsernameToken");
		String user = text(token, WSSE, "Username");
		String password = user == null ? null : users.getProperty(user);
		if (password == null)
			throw new Fault("Unknown user " + user);
		Element given = first(token, WSSE, "Password");
		if (given != null) {
			String expected = password;
			if (given.getAttribute("Type").endsWith("#PasswordDigest")) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(Base64.getMimeDecoder().decode(text(token, WSSE, "Nonce")));
				md.update(text(token, WSU, "Created").getBytes(StandardCharsets.UTF_8));
				expected = Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
			}
			if (!expected.equals(given.getTextContent().trim()))
				throw new Fault("Wrong password for user " + user);
		}
		Element c = add(newDocument(), WST, "wst:RequestSecurityTokenResponseCollection", null);
		Element r = add(c, WST, "wst:RequestSecurityTokenResponse", null);
		add(r, WST, "wst:TokenType", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
		add(r, WST, "wst:RequestedSecurityToken", null)
				.appendChild(c.getOwnerDocument().importNode(issue(user, first(rst, WST, "Claims")), true));
		return c;
	}

	/** Signed assertion for the user: subject, one hour of validity, authn statement, claimed attributes. */
	private Element issue(String user, Element claims) throws Exception {
		DateTime now = new DateTime();
		Assertion a = assertion("urn:standin:sts");
		NameID id = build(NameID.DEFAULT_ELEMENT_NAME);
		id.setValue(user);
		SubjectConfirmation sc = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		sc.setMethod(SubjectConfirmation.METHOD_BEARER);
		Subject s = build(Subject.DEFAULT_ELEMENT_NAME);
		s.setNameID(id);
		s.getSubjectConfirmations().add(sc);
		a.setSubject(s);
		Conditions cond = build(Conditions.DEFAULT_ELEMENT_NAME);
		cond.setNotBefore(now.minusMinutes(1));
		cond.setNotOnOrAfter(now.plusHours(1));
		a.setConditions(cond);
		AuthnContextClassRef ref = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		ref.setAuthnContextClassRef(AuthnContext.PASSWORD_AUTHN_CTX);
		AuthnContext ctx = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		ctx.setAuthnContextClassRef(ref);
		AuthnStatement as = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		as.setAuthnInstant(now);
		as.setAuthnContext(ctx);
		a.getAuthnStatements().add(as);
		if (!all(claims, SAML, "Attribute").isEmpty()) {
			AttributeStatement st = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
			for (Element e : all(claims, SAML, "Attribute"))
				st.getAttributes().add((Attribute) unmarshall(copy(e)));
			a.getAttributeStatements().add(st);
		}
		return sign(a);
	}

	/** Valid when the signature verifies with a trusted certificate and now is within the Conditions. */
	private Element validate(Element rst) {
		Assertion a = verified(first(first(rst, WST, "ValidateTarget"), SAML, "Assertion"));
		Conditions cond = a == null ? null : a.getConditions();
		boolean valid = a != null && (cond == null || (cond.getNotBefore() == null || !cond.getNotBefore().isAfterNow())
				&& (cond.getNotOnOrAfter() == null || cond.getNotOnOrAfter().isAfterNow()));
		String reason = valid ? "The assertion is valid" : a == null ? "No assertion signed by a trusted party"
				: "The assertion is not valid at this time";
		Element c = add(newDocument(), WST, "wst:RequestSecurityTokenResponseCollection", null);
		Element r = add(c, WST, "wst:RequestSecurityTokenResponse", null);
		add(r, WST, "wst:TokenType", TRUST + "RSTR/Status");
		Element status = add(r, WST, "wst:Status", null);
		add(status, WST, "wst:Code", TRUST + "status/" + (valid ? "valid" : "invalid"));
		add(status, WST, "wst:Reason", reason);
		return c;
	}
}
