/*
 * Stand-in for the policy repository, PDP and STS of the client library: one plain HTTP server on
 * 127.0.0.1 that answers SOAP 1.2 requests at the three service paths. This class holds the server,
 * the SOAP envelope handling, the signing key, the trusted certificates and the XML helpers the
 * services share.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer {
	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String WSA = "http://www.w3.org/2005/08/addressing";
	static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String XACML = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/** A refusal of the request, answered as a SOAP Sender fault. */
	static class Fault extends Exception {
		Fault(String reason) {
			super(reason);
		}
	}

	/** One service: turns the request's SOAP header and body payload into the answer's payload. */
	interface Service {
		Element answer(Element header, Element payload) throws Exception;
	}

	private static HttpServer server;
	private static BasicX509Credential credential;
	private static final List<X509Certificate> trusted = new ArrayList<>();

	/**
	 * Starts the stand-in once per JVM on 127.0.0.1:port; a later call returns the running server.
	 */
	public static synchronized HttpServer start(int port, String keystoreFile, String storePassword, String alias,
			String policyFolder, String usersFile) throws Exception {
		if (server != null)
			return server;
		DefaultBootstrap.bootstrap();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystoreFile)) {
			ks.load(in, storePassword.toCharArray());
		}
		credential = SecurityHelper.getSimpleCredential((X509Certificate) ks.getCertificate(alias),
				(PrivateKey) ks.getKey(alias, storePassword.toCharArray()));
		for (String a : Collections.list(ks.aliases()))
			if (ks.getCertificate(a) instanceof X509Certificate)
				trusted.add((X509Certificate) ks.getCertificate(a));
		PolicyRepository repository = new PolicyRepository(policyFolder);
		Sts sts = new Sts(usersFile);
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/SpiritIdentityProvider2/PolicyRepository", e -> serve(e, repository::repository));
		s.createContext("/SpiritIdentityProvider2/PDP", e -> serve(e, repository::pdp));
		s.createContext("/SpiritIdentityProvider2/STS", e -> serve(e, sts::answer));
		s.start();
		server = s;
		return s;
	}

	/** Arguments: port keystoreFile storePassword alias policyFolder usersFile. */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5]);
		System.out.println("Stand-in servers listening on http://127.0.0.1:" + args[0] + "/SpiritIdentityProvider2/");
	}

	/** Reads the SOAP request, lets the service answer and writes the answer (or a fault) back. */
	private static void serve(com.sun.net.httpserver.HttpExchange ex, Service service) throws java.io.IOException {
		String relatesTo = null;
		Element payload;
		int code = 200;
		try {
			Element env = parse(ex.getRequestBody()).getDocumentElement();
			Element header = first(env, SOAP, "Header");
			relatesTo = text(header, WSA, "MessageID");
			payload = service.answer(header, kids(first(env, SOAP, "Body"), null, null).get(0));
		} catch (Exception e) {
			code = 500;
			payload = fault(e instanceof Fault ? "env:Sender" : "env:Receiver", String.valueOf(e.getMessage()));
		}
		byte[] out;
		try {
			out = envelope(payload, relatesTo);
		} catch (Exception e) {
			throw new java.io.IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static Element fault(String code, String reason) {
		Element f = add(newDocument(), SOAP, "env:Fault", null);
		add(add(f, SOAP, "env:Code", null), SOAP, "env:Value", code);
		add(add(f, SOAP, "env:Reason", null), SOAP, "env:Text", reason)
				.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "en");
		return f;
	}

	/** Wraps the payload in a SOAP 1.2 envelope with a new wsa:MessageID and wsa:RelatesTo, unindented. */
	private static byte[] envelope(Element payload, String relatesTo) throws Exception {
		Document d = newDocument();
		Element env = add(d, SOAP, "env:Envelope", null);
		env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:env", SOAP);
		Element header = add(env, SOAP, "env:Header", null);
		add(header, WSA, "wsa:MessageID", "urn:uuid:" + UUID.randomUUID());
		if (relatesTo != null)
			add(header, WSA, "wsa:RelatesTo", relatesTo);
		add(env, SOAP, "env:Body", null).appendChild(d.importNode(payload, true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
		return out.toByteArray();
	}

	/** Signs the object with the server key (exclusive c14n, rsa-sha1, certificate in KeyInfo) and returns its DOM. */
	static Element sign(SignableXMLObject o) throws Exception {
		Signature s = build(Signature.DEFAULT_ELEMENT_NAME);
		s.setSigningCredential(credential);
		s.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		s.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		KeyInfo ki = build(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfoHelper.addCertificate(ki, credential.getEntityCertificate());
		s.setKeyInfo(ki);
		o.setSignature(s);
		Element e = Configuration.getMarshallerFactory().getMarshaller(o).marshall(o);
		Signer.signObject(s);
		return e;
	}

	/**
	 * Unmarshalls the assertion element where it stands (so its ID is registered in its own document)
	 * and returns it when its signature verifies with any trusted certificate, else null.
	 */
	static Assertion verified(Element assertion) {
		try {
			Assertion a = (Assertion) unmarshall(assertion);
			new SAMLSignatureProfileValidator().validate(a.getSignature());
			for (X509Certificate c : trusted)
				try {
					new SignatureValidator(SecurityHelper.getSimpleCredential(c, null)).validate(a.getSignature());
					return a;
				} catch (Exception e) {
					// try the next trusted certificate
				}
		} catch (Exception e) {
			// not an assertion, or no or a malformed signature
		}
		return null;
	}

	/** A new saml2:Assertion with ID, IssueInstant and Issuer. */
	static Assertion assertion(String issuer) {
		Assertion a = build(Assertion.DEFAULT_ELEMENT_NAME);
		a.setID(newId());
		a.setIssueInstant(new DateTime());
		a.setIssuer(issuer(issuer));
		return a;
	}

	static Issuer issuer(String value) {
		Issuer i = build(Issuer.DEFAULT_ELEMENT_NAME);
		i.setValue(value);
		return i;
	}

	static String newId() {
		return "_" + UUID.randomUUID().toString().replace("-", "");
	}

	@SuppressWarnings("unchecked")
	static <T extends XMLObject> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	static XMLObject unmarshall(Element e) throws Exception {
		return Configuration.getUnmarshallerFactory().getUnmarshaller(e).unmarshall(e);
	}

	static Element marshall(XMLObject o) throws Exception {
		return Configuration.getMarshallerFactory().getMarshaller(o).marshall(o);
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(in);
	}

	static Document newDocument() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deep copy of the element as the root of a new document, carrying the namespace declarations it
	 * inherits from its ancestors.
	 */
	static Element copy(Element e) {
		Document d = newDocument();
		Element c = (Element) d.appendChild(d.importNode(e, true));
		for (Node n = e.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap as = n.getAttributes();
			for (int i = 0; i < as.getLength(); i++) {
				Attr a = (Attr) as.item(i);
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
						&& !c.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName()))
					c.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
			}
		}
		return c;
	}

	/** Appends a new element (with text, if not null) to a document or element. */
	static Element add(Node parent, String ns, String qname, String text) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = d.createElementNS(ns, qname);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	/** Child elements, filtered by namespace and local name where these are not null. */
	static List<Element> kids(Element parent, String ns, String local) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (ns == null || ns.equals(n.getNamespaceURI()))
					&& (local == null || local.equals(n.getLocalName())))
				l.add((Element) n);
		return l;
	}

	/** Descendant elements of the given name, in document order. */
	static List<Element> all(Element parent, String ns, String local) {
		List<Element> l = new ArrayList<>();
		NodeList nl = parent == null ? null : parent.getElementsByTagNameNS(ns, local);
		for (int i = 0; nl != null && i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}

	static Element first(Element parent, String ns, String local) {
		List<Element> l = all(parent, ns, local);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Trimmed text of the first descendant of the given name, or null. */
	static String text(Element parent, String ns, String local) {
		Element e = first(parent, ns, local);
		return e == null ? null : e.getTextContent().trim();
	}
}
