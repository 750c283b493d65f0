package com.lanbelor.xua.configuration;

import com.lanbelor.configuration.exception.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Reads the properties file shared by all configurations: the file named by the system property
 * <code>lanbelor.configuration</code>, else the classpath resource <code>lanbelor.properties</code>.
 * Keys are prefixed with the implementation name; keystores name a file, else a classpath resource.
 */
public final class ConfigurationFile {
	public static final String PROPERTY = "lanbelor.configuration";
	public static final String RESOURCE = "lanbelor.properties";

	private ConfigurationFile() {
	}

	/**
	 * Reads the configuration anew.
	 */
	public static Properties read() throws ConfigurationException {
		String file = System.getProperty(PROPERTY);
		Properties p = new Properties();
		try (InputStream in = file != null ? new FileInputStream(file) : resource(RESOURCE)) {
			p.load(in);
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
		return p;
	}

	/**
	 * Reads the configuration and checks that it configures the implementation.
	 */
	public static Properties readFor(String name) throws ConfigurationException {
		Properties p = read();
		if (name == null || p.getProperty(name + ".classname") == null)
			throw new ConfigurationException("No configuration found for " + name);
		return p;
	}

	/**
	 * The value of <code>name.key</code>, which must be set.
	 */
	public static String value(Properties p, String name, String key) throws ConfigurationException {
		String v = p.getProperty(name + "." + key);
		if (v == null)
			throw new ConfigurationException("Missing " + name + "." + key);
		return v.trim();
	}

	/**
	 * The bytes of the store named by <code>name.key</code>.
	 */
	public static byte[] readStore(Properties p, String name, String key) throws ConfigurationException {
		String location = value(p, name, key);
		try (InputStream in = new File(location).isFile() ? new FileInputStream(location) : resource(location)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Loads JKS bytes into a key store.
	 */
	public static KeyStore load(byte[] jks, String password) throws ConfigurationException {
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new ByteArrayInputStream(jks), password.toCharArray());
			return ks;
		} catch (GeneralSecurityException | IOException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Every X.509 certificate the store holds.
	 */
	public static X509Certificate[] certificates(KeyStore ks) throws ConfigurationException {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		try {
			for (String alias : Collections.list(ks.aliases())) {
				Certificate c = ks.getCertificate(alias);
				if (c instanceof X509Certificate)
					certs.add((X509Certificate) c);
			}
		} catch (GeneralSecurityException e) {
			throw new ConfigurationException(e);
		}
		return certs.toArray(new X509Certificate[0]);
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = ConfigurationFile.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
			throw new IOException("Resource not found: " + name);
		return in;
	}
}
