package com.sap.b1i.diproxy;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS server that hands the requests to the access path to a handler
 */
public class MicroWebServer
{
	private final HttpsServer server;

	/**
	 * Starts the server on the port with the key of the alias in the key store
	 */
	public MicroWebServer(int port, HttpHandler handler, String keyStore, String password, String alias) throws Exception {
		char[] pw = password.toCharArray();
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(pw);
		KeyStore all = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keyStore)) {
			all.load(in, pw);
		}
		KeyStore one = KeyStore.getInstance(KeyStore.getDefaultType());
		one.load(null, null);
		one.setEntry(alias, all.getEntry(alias, protection), protection);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(one, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(DIProxyServer.ACCESSPATH, handler);
		server.start();
	}

	/**
	 * Stops the server, waiting at most delay seconds for the open exchanges
	 */
	public void stop(int delay) {
		server.stop(delay);
	}
}
