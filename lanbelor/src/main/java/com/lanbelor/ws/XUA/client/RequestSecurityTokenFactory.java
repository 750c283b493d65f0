/*
 * Creates an STS client by loading the class named in a configuration container through
 * reflection, checks that it implements RequestSecurityTokenClient, and wraps every loading
 * failure in a ClientImplLoaderException.
 */
package com.lanbelor.ws.XUA.client;

import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

/**
 * Builds the STS client implementation that a configuration names in its classname.
 */
public class RequestSecurityTokenFactory {
	private static final RequestSecurityTokenFactory instance = new RequestSecurityTokenFactory();

	public static RequestSecurityTokenFactory getInstance() {
		return instance;
	}

	public RequestSecurityTokenClient createClient(WSTrustConfigurationContainer container, ArchiveLogMessage l)
			throws ClientImplLoaderException {
		// A null container or classname fails here rather than in Class.forName.
		if (container == null || container.getClassname() == null)
			throw new ClientImplLoaderException("No client class configured");
		try {
			if (l != null && l.shouldLogFinest())
				l.addFinest("Loading the client " + container.getClassname());
			// The class needs an accessible no-argument constructor; each call builds a new
			// client, and neither the container nor the logger is passed to it, so setContainer
			// and setLogger remain the caller's job.
			Object client = Class.forName(container.getClassname()).getDeclaredConstructor().newInstance();
			if (!(client instanceof RequestSecurityTokenClient))
				throw new ClientImplLoaderException(container.getClassname() + " is no RequestSecurityTokenClient");
			return (RequestSecurityTokenClient) client;
		} catch (ReflectiveOperationException e) {
			// Covers an unknown class, a missing constructor and an exception thrown by the
			// constructor.
			throw new ClientImplLoaderException(e);
		}
	}
}
