package com.lanbelor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Named SSL socket factories for the HTTPS clients. Each handler enables only the given cipher
 * suites on its sockets.
 */
public class ClientHTTPSSocket {
	private static final Map<String, SSLSocketFactory> handlers = new HashMap<String, SSLSocketFactory>();

	/**
	 * Registers a handler under the name.
	 *
	 * @param cipherSuites comma separated suite names
	 * @param protocol     the SSLContext protocol, e.g. "TLSv1.2"
	 * @throws Exception if the name is taken or the context cannot be set up
	 */
	public static synchronized void initSSLHandler(String name, KeyManager[] km, TrustManager[] tm, SecureRandom random,
			String cipherSuites, String protocol) throws Exception {
		if (handlers.containsKey(name))
			throw new IllegalStateException("SSL handler " + name + " already exists");
		SSLContext ctx = SSLContext.getInstance(protocol);
		ctx.init(km, tm, random);
		handlers.put(name, new SuiteFactory(ctx.getSocketFactory(), cipherSuites.split("\\s*,\\s*")));
	}

	public static synchronized void delete(String name) {
		handlers.remove(name);
	}

	/**
	 * The factory registered under the name, or null.
	 */
	public static synchronized SSLSocketFactory getSocketFactory(String name) {
		return handlers.get(name);
	}

	/**
	 * Delegates to a context's factory and restricts the cipher suites of every socket.
	 */
	private static class SuiteFactory extends SSLSocketFactory {
		private final SSLSocketFactory f;
		private final String[] suites;

		SuiteFactory(SSLSocketFactory f, String[] suites) {
			this.f = f;
			this.suites = suites;
		}

		private Socket set(Socket s) {
			((SSLSocket) s).setEnabledCipherSuites(suites);
			return s;
		}

		public String[] getDefaultCipherSuites() {
			return suites.clone();
		}

		public String[] getSupportedCipherSuites() {
			return f.getSupportedCipherSuites();
		}

		public Socket createSocket() throws IOException {
			return set(f.createSocket());
		}

		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return set(f.createSocket(s, host, port, autoClose));
		}

		public Socket createSocket(String host, int port) throws IOException {
			return set(f.createSocket(host, port));
		}

		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
			return set(f.createSocket(host, port, local, localPort));
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return set(f.createSocket(host, port));
		}

		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
			return set(f.createSocket(host, port, local, localPort));
		}
	}
}
