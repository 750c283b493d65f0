package com.lanbelor.pr;

import com.lanbelor.ws.XUA.client.ClientImplLoaderException;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

/**
 * Creates the policy repository client that a configuration names.
 */
public class PolicyRepositoryClientFactory {

	/**
	 * @return a new instance of the container's class name, a PolicyRepositoryClient with a public no-argument constructor
	 * @throws ClientImplLoaderException if the class cannot be loaded or instantiated, or is no PolicyRepositoryClient
	 */
	public PolicyRepositoryClient createClient(PolicyRepositoryConfigurationContainer container, ArchiveLogMessage l) throws ClientImplLoaderException {
		String name = container.getClassname();
		if (l.shouldLogFinest())
			l.addFinest("Loading the policy repository client " + name);
		try {
			return (PolicyRepositoryClient) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ClientImplLoaderException(e);
		}
	}
}
