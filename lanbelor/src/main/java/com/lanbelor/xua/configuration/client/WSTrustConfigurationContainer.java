/*
 * Holds the endpoints of one STS client implementation, plus the raw key store bytes and their
 * passwords, all read in the constructor from name-prefixed properties. Unlike the policy
 * repository container, the stores are read as bytes but never opened here. A wrong password
 * therefore only shows up when a caller loads them.
 */
package com.lanbelor.xua.configuration.client;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.xua.configuration.ConfigurationFile;

import java.util.Properties;

/**
 * Settings of one STS client implementation: endpoints and key stores.
 */
public class WSTrustConfigurationContainer {
	private final String classname;
	private final String sts_url;
	private final String sts_validator_url;
	private final byte[] keystore;
	private final byte[] truststore;
	private final String keystorePassword;
	private final String truststorePassword;

	/**
	 * Each ConfigurationFile.value call trims the value and throws ConfigurationException when the
	 * key is absent. readStore tries a file path first, then a classpath resource of that name.
	 */
	WSTrustConfigurationContainer(Properties p, String name) throws ConfigurationException {
		classname = ConfigurationFile.value(p, name, "classname");
		sts_url = ConfigurationFile.value(p, name, "sts_url");
		sts_validator_url = ConfigurationFile.value(p, name, "sts_validator_url");
		keystore = ConfigurationFile.readStore(p, name, "keystore");
		keystorePassword = ConfigurationFile.value(p, name, "keystore_password");
		truststore = ConfigurationFile.readStore(p, name, "truststore");
		truststorePassword = ConfigurationFile.value(p, name, "truststore_password");
	}

	public String getClassname() {
		return classname;
	}

	public String getSts_url() {
		return sts_url;
	}

	public String getSts_validator_url() {
		return sts_validator_url;
	}

	public byte[] getKeystoreByte() {
		return keystore;
	}

	public byte[] getTruststoreByte() {
		return truststore;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}
}
