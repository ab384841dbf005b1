package com.sap.b1i.adapter.dia.proxy;

import com.sap.b1i.adapter.dia.ClassNameRetriever;
import com.sap.b1i.adapter.dia.SimpleLogUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Runs the DI calls on the company objects of the JCO under the rules of the JCO manager
 */
public class DiaAdapterProxyImpl
{
	private static Logger logger = SimpleLogUtil.getLogger(ClassNameRetriever.getClassName());

	private final int restartPeriod;
	private final int maxdiErrors;
	private final int orphaned;
	private final int maxAccesses;
	private final int maxConnections;
	private final boolean singleCompany;
	private final String sid;
	private final String jcoPath;
	private final String jcoVersion;
	private final String basePath;
	private final Properties props;

	/**
	 * The open company objects and their last use, by server, company and user
	 */
	private final Map<String, Object> companies = new HashMap<>();
	private final Map<String, Long> lastUse = new HashMap<>();
	private Class<?> companyClass;
	private int accesses = 0;
	private int diErrors = 0;
	private long lastRestart;
	private volatile boolean exit = false;
	private final Thread manager = new Thread(this::manage, "JCO_Manager");

	public DiaAdapterProxyImpl(int restartPeriod, int maxdiErrors, int orphaned, int maxAccesses, int maxConnections,
			boolean singleCompany, String sid, String jcoPath, String jcoVersion, String basePath, Properties props) {
		this.restartPeriod = restartPeriod;
		this.maxdiErrors = maxdiErrors;
		this.orphaned = orphaned;
		this.maxAccesses = maxAccesses;
		this.maxConnections = maxConnections;
		this.singleCompany = singleCompany;
		this.sid = sid;
		this.jcoPath = jcoPath;
		this.jcoVersion = jcoVersion;
		this.basePath = basePath;
		this.props = props;
	}

	/**
	 * Loads the JCO from the JCO path and starts the JCO manager
	 */
	public void startJCOManager() throws Exception {
		File path = new File(jcoPath);
		if (!path.isAbsolute()) {
			path = new File(basePath, jcoPath);
		}
		logger.info("JCO version " + jcoVersion + " is loaded from " + path);
		URLClassLoader loader = new URLClassLoader(new URL[] { path.toURI().toURL() }, getClass().getClassLoader());
		companyClass = loader.loadClass("jco.Company");
		lastRestart = System.currentTimeMillis();
		manager.setDaemon(true);
		manager.start();
	}

	/**
	 * Lets the JCO manager close all connections and end
	 */
	public void shallExit() {
		exit = true;
		manager.interrupt();
	}

	/**
	 * Waits for the end of the JCO manager
	 */
	public void waitForAborting() {
		try {
			manager.join();
		} catch (InterruptedException e) {
			// just end
		}
	}

	/**
	 * Closes the orphaned connections and restarts after the restart period, until the exit
	 */
	private void manage() {
		while (!exit) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// look at once
			}
			synchronized (this) {
				long now = System.currentTimeMillis();
				for (String key : new ArrayList<>(lastUse.keySet())) {
					if (now - lastUse.get(key) >= orphaned * 60000L) {
						close(key, "unused for " + orphaned + " minutes");
					}
				}
				if (restartPeriod > 0 && now - lastRestart >= restartPeriod * 60000L) {
					restart("the restart period of " + restartPeriod + " minutes");
				}
			}
		}
		synchronized (this) {
			closeAll("the proxy ends");
		}
	}

	/**
	 * Runs the call of the request on the company that it names
	 *
	 * @param request properties text (UTF-8): Server, CompanyDB, UserName, Password, Call, Arg1..ArgN
	 * @return properties text (UTF-8): ServerID and Result or Error
	 */
	public synchronized byte[] executeProxy(byte[] request) throws IOException {
		Properties req = new Properties(props);
		req.load(new StringReader(new String(request, StandardCharsets.UTF_8)));
		Properties res = new Properties();
		res.setProperty("ServerID", sid);
		try {
			Object company = connect(req.getProperty("Server", ""), req.getProperty("CompanyDB", ""),
					req.getProperty("UserName", ""), req.getProperty("Password", ""));
			List<String> args = new ArrayList<>();
			for (int i = 1; req.getProperty("Arg" + i) != null; i++) {
				args.add(req.getProperty("Arg" + i));
			}
			Object result = invoke(company, req.getProperty("Call"), args.toArray());
			if (result != null) {
				res.setProperty("Result", result.toString());
			}
		} catch (Exception e) {
			Throwable th = e instanceof InvocationTargetException ? e.getCause() : e;
			res.setProperty("Error", th.getMessage() == null ? th.toString() : th.getMessage());
			diErrors++;
		}
		accesses++;
		if (maxdiErrors > 0 && diErrors >= maxdiErrors) {
			restart(diErrors + " DI errors");
		} else if (maxAccesses > 0 && accesses >= maxAccesses) {
			restart(accesses + " accesses");
		}
		StringWriter out = new StringWriter();
		res.store(out, null);
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return the company object of server, company and user, connected on first use
	 */
	private Object connect(String server, String companyDB, String userName, String password) throws Exception {
		String key = server + "/" + companyDB + "/" + userName;
		if (!companies.containsKey(key)) {
			if (singleCompany) {
				closeAll("another company is opened");
			} else if (maxConnections > 0 && companies.size() >= maxConnections) {
				throw new Exception("No more than " + maxConnections + " connections are allowed");
			}
			Object company = companyClass.newInstance();
			invoke(company, "connect", server, companyDB, userName, password);
			companies.put(key, company);
			logger.info("Connected to " + key);
		}
		lastUse.put(key, System.currentTimeMillis());
		return companies.get(key);
	}

	private void close(String key, String reason) {
		lastUse.remove(key);
		try {
			invoke(companies.remove(key), "disconnect");
		} catch (Exception e) {
			logger.warning("Disconnect from " + key + " failed: " + e);
		}
		logger.info("Connection to " + key + " closed: " + reason);
	}

	private void closeAll(String reason) {
		for (String key : new ArrayList<>(companies.keySet())) {
			close(key, reason);
		}
	}

	private void restart(String reason) {
		logger.info("JCO manager restarts after " + reason);
		closeAll("restart");
		accesses = 0;
		diErrors = 0;
		lastRestart = System.currentTimeMillis();
	}

	/**
	 * Calls the method of that name and argument count
	 */
	private static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}
}
