/*
 * Key generation and certificate creation are independent. The pair from generateRSAKeyPair is
 * passed to generateSelfSignedCertificate, whose private key signs the certificate and whose
 * public key it certifies.
 */
package com.lanbelor.security.certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Creates RSA key pairs and self-signed certificates.
 */
@SuppressWarnings("deprecation")
public class X509CertificateCreator {
	/**
	 * Uses the default provider for RSA; an unsupported size makes initialize throw
	 * InvalidParameterException.
	 */
	public static KeyPair generateRSAKeyPair(int bits) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// bits is the modulus length, for example 2048.
		g.initialize(bits);
		return g.generateKeyPair();
	}

	/**
	 * A certificate for dn, issued by dn, valid from..to, signed with SHA256withRSA by the pair's
	 * private key.
	 */
	public X509Certificate generateSelfSignedCertificate(String dn, Date from, Date to, KeyPair pair)
			throws InvalidKeyException, CertificateEncodingException, CertificateParsingException,
			NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException,
			IllegalStateException {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal(dn);
		// The serial is the creation time in milliseconds, so it differs only between certificates
		// created in different milliseconds.
		g.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		// Issuer and subject are the same principal, which makes the certificate verifiable with
		// its own public key.
		g.setIssuerDN(name);
		g.setSubjectDN(name);
		g.setNotBefore(from);
		g.setNotAfter(to);
		g.setPublicKey(pair.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		try {
			// re-read with the JDK factory: the generator's own certificate object needs the BC provider
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(g.generate(pair.getPrivate()).getEncoded()));
		} catch (CertificateParsingException | CertificateEncodingException e) {
			// These two are subclasses of CertificateException and are declared by the method, so
			// they pass through unchanged; that is why they are caught first.
			throw e;
		} catch (CertificateException e) {
			// Any other CertificateException, such as a failed parse of the encoded bytes by the
			// factory, is wrapped to fit the throws clause.
			throw new CertificateParsingException(e);
		}
	}
}
