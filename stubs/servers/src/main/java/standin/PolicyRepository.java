/*
 * Stand-in for the policy repository and the PDP of the client library. Keeps XACML 2.0 policies in
 * memory, answers signed policy queries from them, takes submit/update/discard requests whose two
 * assertions carry trusted signatures, and decides authorization queries by plain rule matching.
 */
package standin;

import static standin.StandInServer.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.ctx.ResultType;
import org.opensaml.xacml.ctx.StatusCodeType;
import org.opensaml.xacml.ctx.StatusType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLAuthzDecisionStatementType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.XMLObject;
import org.w3c.dom.Element;

class PolicyRepository {
	private static final String CTX = "urn:oasis:names:tc:xacml:2.0:context:schema:os";
	private static final String TYPES = "urn:epsos:acs:acs:2010:";

	/** Top-level Policy and PolicySet elements, keyed "Policy:id" or "PolicySet:id", in load order. */
	private final Map<String, Element> store = new LinkedHashMap<>();

	/** Loads the Policy/PolicySet files of the folder, sorted by file name. */
	PolicyRepository(String folder) throws Exception {
		File[] files = new File(folder).listFiles((d, n) -> n.endsWith(".xml"));
		Arrays.sort(files);
		for (File f : files)
			try (InputStream in = new FileInputStream(f)) {
				Element e = parse(in).getDocumentElement();
				store.put(key(e), e);
			}
	}

	private static String key(Element e) {
		return e.getLocalName() + ":" + e.getAttribute(e.getLocalName() + "Id");
	}

	/** The element itself when it has the local name, then its XACML descendants of that name. */
	private static List<Element> select(Element top, String local) {
		List<Element> l = new ArrayList<>();
		if (local.equals(top.getLocalName()))
			l.add(top);
		l.addAll(all(top, XACML, local));
		return l;
	}

	/** A stored Policy or PolicySet by id: a top-level one first, else a nested one in store order. */
	private Element find(String local, String id) {
		Element e = store.get(local + ":" + id);
		for (Element top : store.values())
			for (Element n : select(top, local))
				if (e == null && id.equals(n.getAttribute(local + "Id")))
					e = n;
		return e;
	}

	/** Policy queries and submit/update/discard requests. */
	synchronized Element repository(Element header, Element payload) throws Exception {
		if ("RequestSecurityToken".equals(payload.getLocalName()))
			return submit(header, payload);
		if (!"XACMLPolicyQuery".equals(payload.getLocalName()))
			throw new Fault("Unsupported request " + payload.getLocalName());
		XACMLPolicyStatementType st = build(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20);
		for (Element ref : kids(payload, XACML, null)) {
			String local = ref.getLocalName().replace("IdReference", ""), id = ref.getTextContent().trim();
			Element p = find(local, id);
			if (p == null)
				return response(payload, null, StatusCode.REQUESTER_URI, "No policy found for id " + id);
			XMLObject o = unmarshall(copy(p));
			if (o instanceof PolicyType)
				st.getPolicies().add((PolicyType) o);
			else
				st.getPolicySets().add((PolicySetType) o);
		}
		return response(payload, st, StatusCode.SUCCESS_URI, null);
	}

	/** samlp:Response to the query; with a statement, it holds one signed assertion carrying it. */
	private Element response(Element query, Statement st, String code, String message) throws Exception {
		Response r = build(Response.DEFAULT_ELEMENT_NAME);
		r.setID(newId());
		r.setIssueInstant(new DateTime());
		r.setInResponseTo(query.getAttribute("ID"));
		r.setIssuer(issuer("urn:standin:" + query.getLocalName()));
		Status s = build(Status.DEFAULT_ELEMENT_NAME);
		StatusCode sc = build(StatusCode.DEFAULT_ELEMENT_NAME);
		sc.setValue(code);
		s.setStatusCode(sc);
		if (message != null) {
			StatusMessage sm = build(StatusMessage.DEFAULT_ELEMENT_NAME);
			sm.setMessage(message);
			s.setStatusMessage(sm);
		}
		r.setStatus(s);
		if (st != null) {
			Assertion a = assertion(r.getIssuer().getValue());
			a.getStatements().add(st);
			sign(a);
			r.getAssertions().add(a);
		}
		return marshall(r);
	}

	/** Stores, replaces or removes the policies of the body assertion; Deny unless both assertions verify. */
	private Element submit(Element header, Element rst) {
		String type = text(rst, WST, "TokenType"), reason = null;
		List<Element> body = kids(rst, null, null);
		Element signed = body.get(body.size() - 1);
		if (verified(first(first(header, WSSE, "Security"), SAML, "Assertion")) == null)
			reason = "The security header holds no assertion signed by a trusted party";
		else if (verified(signed) == null)
			reason = "The policies are not in an assertion signed by a trusted party";
		else if (!Arrays.asList(TYPES + "submitpolicy", TYPES + "updatepolicy", TYPES + "discardpolicy").contains(type))
			reason = "Unsupported token type " + type;
		else
			for (Element statement : kids(signed, null, null))
				for (Element p : kids(statement, XACML, null))
					if (type.endsWith("discardpolicy"))
						store.remove(key(p));
					else
						store.put(key(p), copy(p));
		Element c = add(newDocument(), WST, "wst:RequestSecurityTokenResponseCollection", null);
		Element status = add(add(c, WST, "wst:RequestSecurityTokenResponse", null), "urn:epsos:acs:status",
				"epsos:Status", reason);
		status.setAttribute("StatusCode", reason == null ? "urn:epsos:status:Success" : "urn:epsos:status:Deny");
		return c;
	}

	/**
	 * Decides an XACMLAuthzDecisionQuery: the first rule (stored policies in store order) whose Target
	 * values all occur among the request's attribute values gives its Effect, else NotApplicable.
	 */
	synchronized Element pdp(Element header, Element query) throws Exception {
		if (!"XACMLAuthzDecisionQuery".equals(query.getLocalName()))
			throw new Fault("Unsupported request " + query.getLocalName());
		Set<String> values = texts(all(query, CTX, "AttributeValue"));
		String decision = null;
		for (Element top : store.values())
			for (Element policy : select(top, "Policy"))
				for (Element rule : kids(policy, XACML, "Rule"))
					if (decision == null && values.containsAll(texts(all(first(rule, XACML, "Target"), XACML, "AttributeValue"))))
						decision = rule.getAttribute("Effect");
		DecisionType d = build(DecisionType.DEFAULT_ELEMENT_NAME);
		d.setDecision(DecisionType.DECISION.valueOf(decision == null ? "NotApplicable" : decision));
		StatusCodeType sc = build(StatusCodeType.DEFAULT_ELEMENT_NAME);
		sc.setValue("urn:oasis:names:tc:xacml:1.0:status:ok");
		StatusType s = build(StatusType.DEFAULT_ELEMENT_NAME);
		s.setStatusCode(sc);
		ResultType result = build(ResultType.DEFAULT_ELEMENT_NAME);
		result.setDecision(d);
		result.setStatus(s);
		ResponseType response = build(ResponseType.DEFAULT_ELEMENT_NAME);
		response.setResult(result);
		XACMLAuthzDecisionStatementType st = build(XACMLAuthzDecisionStatementType.DEFAULT_ELEMENT_NAME_XACML20);
		st.setResponse(response);
		return response(query, st, StatusCode.SUCCESS_URI, null);
	}

	private static Set<String> texts(List<Element> l) {
		Set<String> s = new HashSet<>();
		for (Element e : l)
			s.add(e.getTextContent().trim());
		return s;
	}
}
