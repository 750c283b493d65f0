package com.lanbelor.pr;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.xacml.policy.IdReferenceType;
import org.opensaml.xacml.policy.impl.IdReferenceTypeImplBuilder;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

/**
 * Base for selectors that build an XACML policy query for the Policy Server. The helpers here only
 * build OpenSAML objects. Attaching them to a query, marshalling and signing are left to the
 * subclass's prepare().
 */
public abstract class PolicySelector {
	private XMLObjectBuilderFactory builderFactory;
	
	/**
	 * Creates a new PolicySelect. The XMLObjectBuilderFactory instance is bound at this moment
	 */
	public PolicySelector() {
		// Each instance keeps the factory it sees at construction. Every builder lookup in this
		// class goes through it, so the OpenSAML configuration must already be loaded when a
		// selector is created.
		builderFactory = Configuration.getBuilderFactory();
	}
	
	/**
	 * Build the issuer. The SPProvidedID is only set when <code>issuerSPProvidedID</code> is not null.
	 * 
	 * @param issuerName SHALL be a string containing the DN of the requestor (i.e. the "subject dname" of the PR requestor).
	 * @param issuerFormat SHALL be a string that identifies the format of the Issuer element, such as 
	 * "urn:oasis:names:tc:xacml:2.0:subject:X509IssuerName", and other.  
	 * @param issuerNameQualifier MAY be a string that identifies the security or administrative domain of the Issuer based on its format. 
	 * @param issuerSPProvidedID MAY be a string that identifies the service provider to the policy provider. 
	 * 
	 * @return an Issuer object
	 */
	protected Issuer buildIssuer(
			String issuerName, 
			String issuerFormat, 
			String issuerNameQualifier, 
			String issuerSPProvidedID) {
          
    	// The cast assumes the builder registered for the SAML Issuer element is an IssuerBuilder.
    	// Any other registration fails here with a ClassCastException.
    	IssuerBuilder issuerBuilder = (IssuerBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
    	Issuer issuer = issuerBuilder.buildObject(); 
    	issuer.setValue(issuerName);
    	issuer.setFormat(issuerFormat);
    	issuer.setNameQualifier(issuerNameQualifier);
    	// Name, format and qualifier are set even when null. Only a null SP-provided ID leaves its
    	// attribute untouched.
    	if (issuerSPProvidedID != null) issuer.setSPProvidedID(issuerSPProvidedID);
          
        return issuer;
	}
    
    /**
     * Build the XML Signature: first the KeyInfo is built up, later the Signature instance is returned.
     * 
     * @param cert The certificate. Cannot be null
     * @param sk The private key. Cannot be null
     * @param l An ArchiveMessageLog for logging operations. Cannot be null
     * 
     * @return The XML Signature
     * 
     * @throws CertificateEncodingException if the certificate is not suitable
     * @throws SignatureException, if any occurs during the signature
     */
	protected Signature buildSignature(X509Certificate cert, PrivateKey sk, ArchiveLogMessage l) throws CertificateEncodingException, SignatureException, GeneralSAMLException {
    	// Rejects a missing certificate or key before any signer is created.
    	if ((cert == null) || (sk == null)) throw new IllegalArgumentException("No Certificate or private key given");
    	DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
    	KeyInfo keyInfo = signer.generateKeyInfo(cert);
    	// The returned Signature still has to be set on the query, marshalled and then signed, in
    	// that order.
    	return signer.generateSignature(keyInfo, cert, sk);
    }
    
    /**
     * Mashalls the object
     * 
     * @param query The XACMLPolicyQuery. Cannot be null
     * @param l An ArchiveMessageLog for logging operations. Cannot be null
     * 
     * @return An element with the object marshalled into it
     */
	protected Element marshall(XACMLPolicyQueryType query, ArchiveLogMessage l) throws GeneralSAMLException {
		// Gives the DOM form that is sent. A signature attached to the query has to be computed on
		// this DOM, after this call.
		return SAML2Utils.toElement(query);
	}
    
    /**
     * Builds a PolicyIdReference in the XACML 2.0 policy namespace with prefix "xacml". The id is
     * set as given, including null.
     */
    protected IdReferenceType buildPolicyIdReference(String policyId) {
    	IdReferenceTypeImplBuilder idRefTypeImplBuilder = (IdReferenceTypeImplBuilder)builderFactory.getBuilder(IdReferenceType.POLICY_ID_REFERENCE_ELEMENT_NAME);
    	IdReferenceType id = idRefTypeImplBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:policy:schema:os","PolicyIdReference","xacml");
    	id.setValue(policyId);
    	return id;
    }
	
    /**
     * Same as the policy reference, for PolicySetIdReference. The element name must match the
     * builder key looked up just above.
     */
    protected IdReferenceType buildPolicySetIdReference(String policyId) {
    	IdReferenceTypeImplBuilder idRefTypeImplBuilder = (IdReferenceTypeImplBuilder)builderFactory.getBuilder(IdReferenceType.POLICY_SET_ID_REFERENCE_ELEMENT_NAME);
    	IdReferenceType id = idRefTypeImplBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:policy:schema:os","PolicySetIdReference","xacml");
    	id.setValue(policyId);
    	return id;
    }
	
	/**
	 * Prepares the object to be sent to the Policy Server. Usually consists of:
	 * 
	 * <ol>
	 * <li>Instantiate and build the Issuer instance</li>
	 * <li> Create the XACMLPolicyQuery object</li>
	 * <li> For each PolicyId that is queried, creates a corresponding IdReferenceType</li>
	 * <li> Generate the XMLSignature: first the KeyInfo object is built, then the Signature object</li>
	 * <li> Marshall the object and its Signature to DOM</li>
	 * </ol>
	 * 
	 * @param source the requestor
	 * @param destination the destination address of the query
	 * @param l An ArchiveMessageLog for logging operations. Cannot be null
	 */
	public abstract void prepare(String source, String destination, ArchiveLogMessage l) throws XACMLPolicyRetrieveException;
    
    /**
     * @return The Policy to be enforce it. The type is Element, as the Policy does not match any OpenSAML 2.x subject
     * @throws IllegalStateException if called before prepare() or fire()
     */
    public abstract Element getPolicy();
}
