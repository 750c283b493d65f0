package com.lanbelor.pr;

import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

/**
 * A policy repository client, as PolicyRepositoryClientFactory loads it: both setters are called
 * before any operation.
 */
public abstract class PolicyRepositoryClient implements PolicyRepositoryInterface {

	/** Sets the configuration: repository address, signing certificate and key, trusted certificates. */
	public abstract void setContainer(PolicyRepositoryConfigurationContainer container);

	/** Sets the logger of the operations. */
	public abstract void setLogger(ArchiveLogMessage l);
}
