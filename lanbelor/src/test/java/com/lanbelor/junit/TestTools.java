package com.lanbelor.junit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import standin.StandInServer;

/**
 * Base of the tests: reads test resources, and starts the stand-in policy repository, PDP and STS
 * on port 8088 once per JVM, with the key store, policies and users under testData/.
 */
public class TestTools {
	static {
		startStandIns();
	}

	/**
	 * Starts the stand-ins unless they run already.
	 */
	public static void startStandIns() {
		try {
			StandInServer.start(8088, path("testData/test_keystore_server1.jks"), "spirit", "server1", path("testData/store"),
					path("testData/users.txt"));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to start the stand-ins", e);
		}
	}

	private static String path(String resource) throws Exception {
		return new File(TestTools.class.getClassLoader().getResource(resource).toURI()).getPath();
	}

	/**
	 * @return the test resource of this name, e.g. "testData/request.xml"
	 */
	public static InputStream getInputStream(String resource) throws FileNotFoundException {
		InputStream in = TestTools.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
			throw new FileNotFoundException(resource);
		return in;
	}
}
