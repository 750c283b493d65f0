package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.XMLObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers for the XACML 2.0 policies and policy sets carried in SAML policy statements.
 */
public class PolicyUtils {
	/** Which children of a policy statement getPolicies returns. */
	public enum IDENTIFIER_TYPE {POLICY, POLICY_SET}

	private static final String XACML_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";

	private final ArchiveLogMessage l;

	public PolicyUtils(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * @return the policies (POLICY) or policy sets (POLICY_SET) of the statement, each the root of a
	 * document of its own with every prefix it uses declared
	 */
	public static Element[] getPolicies(XACMLPolicyStatementType statement, IDENTIFIER_TYPE type) throws XACMLUtilsException {
		if (statement == null || type == null)
			throw new XACMLUtilsException("No policy statement or identifier type given");
		List<XMLObject> li = new ArrayList<XMLObject>(type == IDENTIFIER_TYPE.POLICY ? statement.getPolicies() : statement.getPolicySets());
		Element[] policies = new Element[li.size()];
		try {
			for (int i = 0; i < policies.length; i++) {
				// The cached DOM is copied, so that the answer holding it stays untouched
				Element dom = li.get(i).getDOM() != null ? li.get(i).getDOM() : SAML2Utils.toElement(li.get(i));
				policies[i] = workaround(new XmlReader().read(dom)).getDocumentElement();
			}
		} catch (ParserConfigurationException e) {
			throw new XACMLUtilsException(e);
		} catch (GeneralSAMLException e) {
			throw new XACMLUtilsException(e);
		}
		return policies;
	}

	/**
	 * Makes a copy of an element read out of a SOAP message fit for OpenSAML, so that a signature
	 * inside it still verifies:
	 * <ul>
	 * <li>attributes copied as DOM level 1 nodes (SAAJ hands out unprefixed attributes without a
	 * local name) are made namespace aware again;</li>
	 * <li>a subtree copied out of a larger document loses the namespace declarations of its old
	 * ancestors, which canonicalization needs as attributes: every prefix used by an element or
	 * attribute and declared nowhere above it is declared again on the root.</li>
	 * </ul>
	 *
	 * @return the same document
	 */
	public static Document workaround(Document doc) throws XACMLUtilsException {
		if (doc == null || doc.getDocumentElement() == null)
			throw new XACMLUtilsException("No document given");
		redeclare(doc.getDocumentElement(), doc.getDocumentElement());
		return doc;
	}

	private static void redeclare(Element root, Element el) {
		declare(root, el, el.getPrefix(), el.getNamespaceURI());
		NamedNodeMap attributes = el.getAttributes();
		List<Attr> li = new ArrayList<Attr>();
		for (int i = 0; i < attributes.getLength(); i++)
			li.add((Attr) attributes.item(i));
		for (Attr a : li) {
			String name = a.getName();
			if (a.getLocalName() == null) {
				int colon = name.indexOf(':');
				el.removeAttributeNode(a);
				el.setAttributeNS(name.equals(XMLConstants.XMLNS_ATTRIBUTE) || name.startsWith("xmlns:") ? XMLConstants.XMLNS_ATTRIBUTE_NS_URI
						: colon < 0 ? null : inScope(el, name.substring(0, colon)), name, a.getValue());
			} else if (a.getPrefix() != null && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
					&& !XMLConstants.XML_NS_URI.equals(a.getNamespaceURI()))
				declare(root, el, a.getPrefix(), a.getNamespaceURI());
		}
		for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				redeclare(root, (Element) c);
	}

	/** @return the namespace the prefix (null: the default one) is declared for at the element, null if none */
	private static String inScope(Element el, String prefix) {
		if (XMLConstants.XML_NS_PREFIX.equals(prefix))
			return XMLConstants.XML_NS_URI;
		String name = prefix == null ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
		for (Node n = el; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
			if (((Element) n).hasAttribute(name))
				return ((Element) n).getAttribute(name);
		return null;
	}

	/**
	 * Declares prefix -> uri on the root, or on the element itself where the root binds the prefix
	 * already; a default namespace always on the element, so that no element read before changes.
	 */
	private static void declare(Element root, Element el, String prefix, String uri) {
		String inScope = inScope(el, prefix);
		if (inScope == null && prefix == null)
			inScope = "";
		String wanted = uri == null ? "" : uri;
		if (wanted.equals(inScope))
			return;
		String name = prefix == null ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
		Element target = prefix == null || root.hasAttribute(name) ? el : root;
		target.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, wanted);
	}

	/**
	 * Wraps the policies and policy sets into a new XACML 2.0 PolicySet with an empty Target.
	 *
	 * @param policies xacml:Policy or xacml:PolicySet elements, copied in this order
	 * @param newId the PolicySetId of the new set
	 * @param combiningAlg its PolicyCombiningAlgId
	 * @return a document whose root is the new policy set
	 */
	public Document createPolicySet(Element[] policies, String newId, String combiningAlg)
			throws ParserConfigurationException, GeneralSAMLException, XACMLUtilsException {
		if (policies == null || newId == null || combiningAlg == null)
			throw new XACMLUtilsException("No policies, policy set id or combining algorithm given");
		if (l != null && l.shouldLogFinest())
			l.addFinest("Creating policy set " + newId + " of " + policies.length + " policies");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element set = doc.createElementNS(XACML_NS, "xacml:PolicySet");
		set.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xacml", XACML_NS);
		set.setAttribute("PolicySetId", newId);
		set.setAttribute("PolicyCombiningAlgId", combiningAlg);
		set.appendChild(doc.createElementNS(XACML_NS, "xacml:Target"));
		doc.appendChild(set);
		for (Element p : policies) {
			if (p == null || !XACML_NS.equals(p.getNamespaceURI())
					|| !("Policy".equals(p.getLocalName()) || "PolicySet".equals(p.getLocalName())))
				throw new XACMLUtilsException("Not a XACML 2.0 Policy or PolicySet: " + (p == null ? null : p.getNodeName()));
			set.appendChild(doc.importNode(p, true));
		}
		return workaround(doc);
	}
}
