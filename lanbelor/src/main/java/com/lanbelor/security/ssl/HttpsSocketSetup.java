package com.lanbelor.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds key and trust managers from JKS key stores held as bytes.
 */
public class HttpsSocketSetup {
	private static final HttpsSocketSetup instance = new HttpsSocketSetup();

	public static HttpsSocketSetup getInstance() {
		return instance;
	}

	/**
	 * Key managers holding the private keys of the store (keys use the store password).
	 */
	public KeyManager[] getPrivateKeyManager(byte[] jks, char[] password) throws GeneralSecurityException,
			IOException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(jks, password), password);
		return kmf.getKeyManagers();
	}

	/**
	 * Trust managers trusting the certificates of the store.
	 */
	public TrustManager[] getTrustedKeyManager(byte[] jks, char[] password) throws GeneralSecurityException,
			IOException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(jks, password));
		return tmf.getTrustManagers();
	}

	private static KeyStore load(byte[] jks, char[] password) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new ByteArrayInputStream(jks), password);
		return ks;
	}
}
