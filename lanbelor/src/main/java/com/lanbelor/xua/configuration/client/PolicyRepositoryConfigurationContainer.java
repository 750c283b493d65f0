/*
 * Loads the settings of one policy repository from properties keyed name.key, and opens both key
 * stores in the constructor. A container therefore only exists when every value is present. The
 * keystore supplies the signing certificate and private key under keystore_alias. The truststore
 * supplies every X.509 certificate it holds. The raw store bytes and their passwords are also kept
 * and exposed through getters.
 */
package com.lanbelor.xua.configuration.client;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.xua.configuration.ConfigurationFile;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Settings of one policy repository implementation: endpoints, signing material and trusted
 * certificates.
 */
public class PolicyRepositoryConfigurationContainer {
	private final String classname;
	private final String uri;
	private final String pdpURI;
	private final byte[] keystore;
	private final byte[] truststore;
	private final String keystorePassword;
	private final String truststorePassword;
	private final X509Certificate certificate;
	private final PrivateKey signing_key;
	private final X509Certificate[] trusted_certs;

	/**
	 * Package-private; instances come from ClientPolicyRepositoryConfiguration. A missing key
	 * throws a ConfigurationException that names it, checked in the order read here, so classname
	 * is checked first.
	 */
	PolicyRepositoryConfigurationContainer(Properties p, String name) throws ConfigurationException {
		classname = ConfigurationFile.value(p, name, "classname");
		uri = ConfigurationFile.value(p, name, "uri");
		pdpURI = ConfigurationFile.value(p, name, "pdp_uri");
		keystore = ConfigurationFile.readStore(p, name, "keystore");
		keystorePassword = ConfigurationFile.value(p, name, "keystore_password");
		truststore = ConfigurationFile.readStore(p, name, "truststore");
		truststorePassword = ConfigurationFile.value(p, name, "truststore_password");
		String alias = ConfigurationFile.value(p, name, "keystore_alias");
		KeyStore ks = ConfigurationFile.load(keystore, keystorePassword);
		try {
			certificate = (X509Certificate) ks.getCertificate(alias);
			// The key is read with the keystore password, so the entry's own password must equal
			// it. An unknown alias makes both calls return null, which the check below reports.
			signing_key = (PrivateKey) ks.getKey(alias, keystorePassword.toCharArray());
		} catch (GeneralSecurityException e) {
			throw new ConfigurationException(e);
		}
		if (certificate == null || signing_key == null)
			throw new ConfigurationException("No key " + alias + " in the keystore of " + name);
		// The truststore is parsed only after the signing key has been found. An empty truststore
		// gives an empty array, not an error.
		trusted_certs = ConfigurationFile.certificates(ConfigurationFile.load(truststore, truststorePassword));
	}

	public String getClassname() {
		return classname;
	}

	public String getUri() {
		return uri;
	}

	public String getPdpURI() {
		return pdpURI;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getSigning_key() {
		return signing_key;
	}

	public X509Certificate[] getTrusted_certs() {
		return trusted_certs;
	}

	public byte[] getKeystoreByteArray() {
		return keystore;
	}

	public byte[] getTruststoreByteArray() {
		return truststore;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}
}
