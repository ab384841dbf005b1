/*
 * Starts DIProxyServer on HTTPS with a freshly made key store and checks several things over real
 * connections to /exec. These are a call result, the server-ID log line, a 500 answer for a
 * request that can't be parsed, the CCMS heartbeat log, a kill file when the port is taken, and
 * the version text.
 */
package com.sap.b1i.diproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class DIProxyServerTest
{
	@BeforeClass
	public static void makeKeyStore() throws Exception {
		String password = "<keystore-password>";
		new File(".keyStore").delete();
		// keytool fails when the alias already exists, hence the delete above. The exit code must
		// be 0. The same file then serves as the client's trust store, so the self-signed
		// CN=localhost certificate is accepted.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tomcat",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ".keyStore", "-storepass", password).start().waitFor());
		System.setProperty("javax.net.ssl.trustStore", ".keyStore");
		System.setProperty("javax.net.ssl.trustStorePassword", password);
	}

	/**
	 * Settings are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static DIProxyServer start(int port, String... settings) {
		Properties props = new Properties();
		props.setProperty("HTTPS_PORT", String.valueOf(port));
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		DIProxyServer server = new DIProxyServer(props);
		server.initialize();
		return server;
	}

	/**
	 * The body is only sent once the response is read, through getInputStream or getResponseCode.
	 */
	private static HttpURLConnection post(int port, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("https://localhost:" + port + "/exec").openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(body.getBytes("UTF-8"));
		return con;
	}

	@Test
	public void servesCallsAndBeatsHeart() throws Exception {
		List<String> log = new ArrayList<>();
		// Collects the messages of the DIProxyServer logger. log.get(0) below relies on the
		// server-ID line being the first of them.
		Logger.getLogger(DIProxyServer.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		System.setProperty("CCMSSupport", "true");
		int port;
		// The socket is closed before the server binds, so the port is free, though another
		// process could take it in between.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		DIProxyServer server = start(port);
		Properties answer = new Properties();
		answer.load(post(port, "CompanyDB=DB\nUserName=u\nCall=add\nArg1=Item\nArg2=<Item/>").getInputStream());
		assertTrue(answer.getProperty("Result").matches("\\d+"));
		assertEquals("The current server-ID is " + answer.getProperty("ServerID"), log.get(0));
		HttpURLConnection con = post(port, "Call=\\uZZZZ");
		assertEquals(500, con.getResponseCode());
		assertTrue(new Scanner(con.getErrorStream()).nextLine().startsWith("Invocation-error: "));
		// Waits long enough for at least one heartbeat to be logged.
		Thread.sleep(2500);
		assertTrue(log.contains("CCMS: Heart beats"));
		server.shallExit();
		server.waitForAborting();
	}

	@Test
	public void writesKillFileWhenPortIsTaken() throws Exception {
		File kill = new File("KillDIProxy.opt");
		kill.delete();
		// The test holds the port, so the server can't bind. With these settings KillDIProxy.opt
		// is expected to exist once the socket is closed.
		try (ServerSocket taken = new ServerSocket(0)) {
			start(taken.getLocalPort(), "RESTARTATTEMPTCAP", "1", "portBindingRetryDelay", "10").shallExit();
		}
		assertTrue(kill.exists());
	}

	@Test
	public void tellsVersion() {
		assertTrue(Version.getVersion().startsWith("2.2.17 ("));
	}
}
