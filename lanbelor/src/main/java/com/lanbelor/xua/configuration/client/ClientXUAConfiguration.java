package com.lanbelor.xua.configuration.client;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.xua.configuration.ConfigurationFile;

/**
 * Looks up STS client settings by implementation name.
 */
public class ClientXUAConfiguration {
	private static final ClientXUAConfiguration instance = new ClientXUAConfiguration();

	public static ClientXUAConfiguration getInstance() {
		return instance;
	}

	/**
	 * Reads the settings of the implementation; an unknown name is a ConfigurationException.
	 */
	public WSTrustConfigurationContainer getConfigurationFor(String name) throws ConfigurationException {
		return new WSTrustConfigurationContainer(ConfigurationFile.readFor(name), name);
	}
}
