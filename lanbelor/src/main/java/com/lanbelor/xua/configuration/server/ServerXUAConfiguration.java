package com.lanbelor.xua.configuration.server;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.xua.configuration.ConfigurationFile;

/**
 * Server side settings of the shared configuration file.
 */
public class ServerXUAConfiguration {
	private static final ServerXUAConfiguration instance = new ServerXUAConfiguration();

	public static ServerXUAConfiguration getInstance() {
		return instance;
	}

	/**
	 * Whether assertions are accepted without schema and spec checks: only when
	 * <code>allow_bad_assertions</code> is true.
	 */
	public boolean allowBadAssertions() {
		try {
			return Boolean.parseBoolean(ConfigurationFile.read().getProperty("allow_bad_assertions", "false").trim());
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
