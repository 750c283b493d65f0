package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.profile.saml.XACMLAuthzDecisionQueryType;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Element;

/**
 * Builds the signed XACML authorization decision query sent to a PDP: set the certificate, the
 * private key and the destination, give the request context to createRequest, then createQuery.
 */
public class XACMLAuthorizationQueryCreator {
	/** The ID of the query last created, which the answer's InResponseTo must carry. */
	public String queryId;

	private final ArchiveLogMessage l;
	private X509Certificate cert;
	private PrivateKey key;
	private String destination;
	private RequestType request;

	public XACMLAuthorizationQueryCreator(ArchiveLogMessage l) throws XACMLUtilsException {
		if (l == null)
			throw new XACMLUtilsException("No logger passed");
		this.l = l;
	}

	public void setCertificate(X509Certificate cert) {this.cert = cert;}

	public void setPrivateKey(PrivateKey key) {this.key = key;}

	public void setDestination(String destination) {this.destination = destination;}

	/**
	 * @param requestContext the xacml-context:Request to decide on; it is copied, not moved
	 */
	public void createRequest(Element requestContext) throws XACMLUtilsException {
		if (requestContext == null)
			throw new XACMLUtilsException("No request context given");
		try {
			XMLObject o = SAML2Utils.fromElement(PolicyUtils.workaround(new XmlReader().read(requestContext)).getDocumentElement());
			if (!(o instanceof RequestType))
				throw new XACMLUtilsException("Not a XACML request context: " + requestContext.getNodeName());
			request = (RequestType) o;
		} catch (XACMLUtilsException e) {
			throw e;
		} catch (Exception e) {
			throw new XACMLUtilsException(e);
		}
	}

	/**
	 * @return the signed xacml-samlp:XACMLAuthzDecisionQuery holding the request; its ID is put in queryId
	 */
	public Element createQuery() throws XACMLUtilsException {
		if (request == null || cert == null || key == null)
			throw new XACMLUtilsException("No request, certificate or private key set");
		try {
			XACMLAuthzDecisionQueryType query = SAML2Utils.build(XACMLAuthzDecisionQueryType.DEFAULT_ELEMENT_NAME_XACML20);
			String id = "_" + UUID.randomUUID();
			query.setID(id);
			query.setVersion(SAMLVersion.VERSION_20);
			query.setIssueInstant(new DateTime());
			query.setDestination(destination);
			Issuer issuer = SAML2Utils.build(Issuer.DEFAULT_ELEMENT_NAME);
			issuer.setValue(cert.getSubjectX500Principal().getName());
			query.setIssuer(issuer);
			query.setRequest(request);
			if (l.shouldLogFinest())
				l.addFinest("Creating the authorization decision query " + id + " to " + destination);
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			Signature signature = signer.generateSignature(signer.generateKeyInfo(cert), cert, key);
			query.setSignature(signature);
			Element signed = signer.signAndConvert(query, signature);
			queryId = id;
			return signed;
		} catch (Exception e) {
			throw new XACMLUtilsException(e);
		}
	}
}
