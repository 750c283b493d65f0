package com.lanbelor.xua.configuration.client;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.xua.configuration.ConfigurationFile;

/**
 * Looks up policy repository client settings by implementation name.
 */
public class ClientPolicyRepositoryConfiguration {
	private static final ClientPolicyRepositoryConfiguration instance = new ClientPolicyRepositoryConfiguration();

	public static ClientPolicyRepositoryConfiguration getInstance() {
		return instance;
	}

	/**
	 * Reads the settings of the implementation; an unknown name is a ConfigurationException.
	 */
	public PolicyRepositoryConfigurationContainer getConfigurationFor(String name) throws ConfigurationException {
		return new PolicyRepositoryConfigurationContainer(ConfigurationFile.readFor(name), name);
	}
}
