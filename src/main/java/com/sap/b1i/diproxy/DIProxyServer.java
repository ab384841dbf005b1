/*
 * Turns a Properties set into a running HTTPS endpoint that forwards each request body to a
 * DiaAdapterProxyImpl and returns the bytes it produces. initialize reads the settings, builds the
 * proxy, starts its JCO manager and then binds a MicroWebServer, retrying a set number of times.
 * ServerHandler reads the volatile proxyImpl field, so the web server answers 500 until a proxy
 * exists and again after doExit clears it. On JVM shutdown, shallExit runs first and then
 * waitForAborting. doExit stops the web server and drops the proxy.
 */
package com.sap.b1i.diproxy;

import com.sap.b1i.adapter.dia.ClassNameRetriever;
import com.sap.b1i.adapter.dia.DiaAdapter;
import com.sap.b1i.adapter.dia.SimpleLogUtil;
import com.sap.b1i.adapter.dia.proxy.DiaAdapterProxyImpl;
import com.sap.b1i.utilities.NamedTimer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for creating an instance of the DiaAdapterProxyImpl implementation
 */
public class DIProxyServer
{
	/**
	 * Here it only forms the bind URL that is logged.
	 */
	static final String ACCESSPATH = "/exec";
	/**
	 * Relative to the working directory; created only when every port-binding attempt has failed.
	 */
	private static final String KILLFILE = "KillDIProxy.opt";

	/**
	 * Property list
	 */
	private Properties props = new Properties();

	/**
	 * Instance of a Logger
	 */
	private static Logger singleLogger = SimpleLogUtil.getLogger(ClassNameRetriever.getClassName());

	/**
	 * Instance of the proxy
	 */
	private volatile DiaAdapterProxyImpl proxyImpl;
	
	/**
	 * Set only after a successful bind, and null again after doExit.
	 */
	private MicroWebServer webServer = null;
	
	private int httpsPort = 8443;
	/**
	 * Lets RMI_PORT supply the port only while no HTTPS_PORT has been read, so HTTPS_PORT wins
	 * whatever order the keys come in.
	 */
	private boolean httpsMissing = true;
	
	private int restartPeriod = 0;
	private int maxdiErrors = 0;
	/**
	 * Only positive values are accepted; doExit passes orphaned * 60 to stop, so the default 20
	 * gives 1200.
	 */
	private int orphaned = 20;
	private int maxAccesses = 0;
	private int maxConnections = 0;
	private boolean singleCompany = true;
	private String jcoPath = "";
	private String jcoVersion = "";
	/**
	 * Sleep in milliseconds between binding attempts, and the number of retries after the first
	 * attempt.
	 */
	private int restartAttemptDelay = 500;
	private int restartAttemptCap = 10;

	/**
	 * Generated once when the class loads, then logged and handed to the proxy.
	 */
	private static String sid = DiaAdapter.getGUID();
	/**
	 * The real logger.
	 */
	private static Logger logger = SimpleLogUtil.getLogger(ClassNameRetriever.getClassName());
	
	private class ServerHandler implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			try {
				// Read the volatile field once so that a concurrent doExit cannot null it between
				// the check and the call.
				DiaAdapterProxyImpl impl = proxyImpl;
				// request-details
				InputStream  is = exchange.getRequestBody();
				int read = 0;
				byte[] buffer = new byte[8192];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// while there is still something in the stream
				do {
					// read returns -1 at end of stream, which ends the loop; 0 is not expected
					// with a non-empty buffer.
					read = is.read(buffer);
					if (read > 0) {
						bos.write(buffer, 0, read);
					}
				} while (read > 0);
				is.close();
				// A null proxy means initialize has not finished or doExit ran; -1 sends the 500
				// without a body.
				if (impl != null) {
					buffer = impl.executeProxy(bos.toByteArray());
					exchange.sendResponseHeaders(200, buffer.length);
					OutputStream os = exchange.getResponseBody();
					os.write(buffer);
					os.close();
				} else {
					exchange.sendResponseHeaders(500, -1L);
				}
			} catch (Throwable th) {
				// Any failure while reading or executing becomes a 500 whose body is the
				// throwable's text in UTF-8.
				String res = "Invocation-error: " + th.toString();
				byte[] ret = res.getBytes("UTF-8");
				exchange.sendResponseHeaders(500, ret.length);
				OutputStream os = exchange.getResponseBody();
				os.write(ret);
				os.close();
			}
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param props the properties which are used to initialize the server
	 */
	public DIProxyServer(Properties props) {
		// A null argument makes initialize throw a NullPointerException at keys(), outside every
		// catch.
		this.props = props;
	}

	/**
	 * Set the instance into a state for stopping as soon as possible
	 */
	public synchronized void shallExit() {
		// Does nothing before initialize has built the proxy.
		if (proxyImpl != null) {
			proxyImpl.shallExit();
		}
	}
	
	/**
	 * Do a really exit without waiting for maintaining threads
	 */
	public synchronized void doExit() {
		if (webServer != null) {
			webServer.stop(orphaned * 60);
			webServer = null;
		}
		// After this the handler answers 500, and a later initialize builds a new proxy.
		proxyImpl = null;
	}
	
	/**
	 * Initialize the adapter
	 */
	public synchronized void initialize() {
		// The proxy is assigned before binding, so even after a failed bind, later calls return
		// here without retrying.
		if (proxyImpl != null) {
			return;
		}
		
		logger.info("The current server-ID is " + sid);
		Enumeration keys = this.props.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();			
			// A non-numeric RMI_PORT or HTTPS_PORT throws here, is logged below, and the remaining
			// keys are still read.
			try {
				// RMI_PORT is taken as HTTPS port unless HTTPS_PORT has been set
				if (key.equalsIgnoreCase("RMI_PORT")) {
					String value = this.props.getProperty(key);
					if (value != null && value.trim().length() > 0 && httpsMissing) {
						httpsPort = Integer.parseInt(value);
					}
				} else if (key.equalsIgnoreCase("HTTPS_PORT")) {
					String value = this.props.getProperty(key);
					if (value != null && value.trim().length() > 0) {
						httpsPort = Integer.parseInt(value);
						httpsMissing = false;
					}
				} else if (key.equalsIgnoreCase("RESTARTPERIOD")) {
					String value = this.props.getProperty(key);
					// Blank values are skipped and unparsable ones are silently ignored, so the
					// default stays.
					if (value != null && !value.trim().equals("")) {
						try {
							restartPeriod = Integer.parseInt(value);
						} catch (NumberFormatException exc) {
						}
					}
				} else if (key.equalsIgnoreCase("MAXDIERRORS")) {
					String value = this.props.getProperty(key);
					if (value != null && !value.trim().equals("")) {
						try {
							maxdiErrors = Integer.parseInt(value);
						} catch (NumberFormatException exc) {
						}
					}
				} else if (key.equalsIgnoreCase("ORPHANED")) {
					String value = this.props.getProperty(key);
					if (value != null && !value.trim().equals("")) {
						try {
							int tmp = Integer.parseInt(value);
							if (tmp > 0) {
								orphaned = tmp;
							}
						} catch (NumberFormatException exc) {
						}
					}
				} else if (key.equalsIgnoreCase("MAXACCESSES")) {
					String value = this.props.getProperty(key);
					if (value != null && !value.trim().equals("")) {
						try {
							int tmp = Integer.parseInt(value);
							if (tmp >= 0) {
								maxAccesses = tmp;
							}
						} catch (NumberFormatException exc) {
						}
					}
				} else if (key.equalsIgnoreCase("MAXCONNECTIONS")) {
					String value = this.props.getProperty(key);
					if (value != null && !value.trim().equals("")) {
						try {
							int tmp = Integer.parseInt(value);
							if (tmp >= 0) {
								maxConnections = tmp;
							}
						} catch (NumberFormatException exc) {
						}
					}
				} else if (key.equalsIgnoreCase("SINGLECOMPANY")) {
					String value = this.props.getProperty(key);
					if (value != null && !value.trim().equals("")) {
						singleCompany = Boolean.parseBoolean(value);
					}
				} else if (key.equalsIgnoreCase("JCOPATH")) {
					// Taken as given, with no blank check.
					jcoPath = this.props.getProperty(key);
				} else if (key.equalsIgnoreCase("JCOVERSION")) {
					jcoVersion = this.props.getProperty(key);
				} else if (key.equalsIgnoreCase("RESTARTATTEMPTDELAY") || key.equalsIgnoreCase("portBindingRetryDelay")) {
					String value = this.props.getProperty(key);
					if (value != null && !value.trim().equals("")) {
						try {
							restartAttemptDelay = Integer.parseInt(value);
						} catch (NumberFormatException exc) {
						}
					}
				} else if (key.equalsIgnoreCase("RESTARTATTEMPTCAP") || key.equalsIgnoreCase("portBindingRetryCap")) {
					String value = this.props.getProperty(key);
					if (value != null && !value.trim().equals("")) {
						try {
							restartAttemptCap = Integer.parseInt(value);
						} catch (NumberFormatException exc) {
						}
					}
				}
			} catch (Throwable e) {
                logger.log(Level.SEVERE,"Exception!", e);
			}
		}
		try {
	    	File currentDir = new File("./");
	        File canonicalDir = new File(currentDir.getCanonicalPath());
	        // Parent of the canonical working directory, e.g. /opt/b1i/bin gives /opt/b1i.
	        String basePath = canonicalDir.getParent();
	        logger.log(Level.INFO,"Absolute base-path is " + basePath);
									
			String bindURL = "https://<this_host>:" + this.httpsPort + ACCESSPATH;
			logger.finer("Bind url is: " + bindURL);

			// Heartbeat that is sent periodically to CCMS if
			// CCMS support is configured
			String ccmsFlag = SimpleLogUtil.getPropertyValueByName("CCMSSupport");
			NamedTimer timer = null;
			// The timer exists only when CCMSSupport is "true", the same test that guards
			// scheduling, so it is non-null wherever it is used.
			if ("true".equalsIgnoreCase(ccmsFlag)) {
				timer = new NamedTimer("DIProxy_Heartbeat_Timer", true);
			}
			// The proxy is built and started before the port is bound, so the handler can serve
			// from the first request.
			this.proxyImpl = new DiaAdapterProxyImpl(restartPeriod,
					maxdiErrors, orphaned, maxAccesses, maxConnections, singleCompany,
					sid, jcoPath, jcoVersion, basePath, this.props);
			proxyImpl.startJCOManager();
			int attempt = 0;
			// With the defaults (cap 10, delay 500), there are up to 11 binds and about 5 seconds
			// of sleeping before giving up.
			while (true) {
				try {
					this.webServer = new MicroWebServer(httpsPort, new ServerHandler(), ".keyStore", "<keystore-password>", "tomcat");
					if ("true".equalsIgnoreCase(ccmsFlag)) {
						// The first heartbeat comes 2 seconds after binding, then one every 2
						// minutes.
						timer.scheduleAtFixedRate(new Heartbeater(), 2000L, 120000L);
					}
					break;
				} catch (Throwable th) {
					if (attempt < restartAttemptCap) {
						try {
							Thread.sleep(restartAttemptDelay);
						} catch (InterruptedException exc) {
							// just do nothing
						}
						logger.severe("Cannot get the HTTPS-Port, therefore a retry will be done: " + th.toString());
						attempt++;
					} else {
						logger.severe("Maximum attemps to get the HTTPS-Port have exhausted, therefore proxy ends and directs a kill: " + th.toString());
						SimpleLogUtil.outputCCMSLog(logger,true,"Maximum attemps to connect DIProxy have exhausted");
						writeKillFile();
						// The rethrown error reaches the outer catch for Throwable, so initialize
						// logs it and returns normally.
						throw th;
					}
				}
			}
		} catch (RemoteException re) {
            logger.log(Level.SEVERE,"Exception!", re);			
		} catch (IOException ioe) {
            logger.log(Level.SEVERE,"Exception!", ioe);			
		} catch (Throwable th) {
            logger.log(Level.SEVERE,"Exception!", th);			
		}
	}
	
	/**
	 * Starts the proxy with the settings of the properties file that args[0] names
	 */
	public static void main(String[] args) throws IOException {
		Properties props = new Properties();
		// Without an argument all settings keep their defaults.
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				props.load(in);
			}
		}
		DIProxyServer server = new DIProxyServer(props);
		// Asks the proxy to stop and then waits for its threads; the web server is not stopped
		// here.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.shallExit();
			server.waitForAborting();
		}));
		server.initialize();
	}

	private void writeKillFile() {
		try {
			Date now = new Date();
			File kill = new File(KILLFILE);
			// Creates the file if needed and stamps its modification time; failures are swallowed.
			kill.createNewFile();
			kill.setLastModified(now.getTime());
		} catch (Throwable ign) {
			// ignore all errors
		}
	}
	
	/**
	 * Wait for a ending of all threads started internally
	 */
	void waitForAborting() {
		DiaAdapterProxyImpl tmp = null;
		// The field is read under the lock, but the wait runs outside it so shallExit and doExit
		// are not blocked meanwhile.
		synchronized (this) {
			tmp = proxyImpl;
		}
		if (tmp != null) {
			tmp.waitForAborting();
		}
	}

	/**
	 * This Timer creates Messages which are sent periodically to CCMS
	 */
	private class Heartbeater extends TimerTask {
		/**
		 * Runs on the heartbeat timer and logs to CCMS through singleLogger, not logger.
		 */
		@Override
		public void run() {
			// Send a heartbeat that is using the CCMS interface
			SimpleLogUtil.outputCCMSLog(singleLogger, false, "Heart beats");
		}
	}
	
}
