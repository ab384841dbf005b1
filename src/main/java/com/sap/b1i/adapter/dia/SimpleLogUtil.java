package com.sap.b1i.adapter.dia;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loggers, settings and CCMS messages
 */
public class SimpleLogUtil
{
	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/**
	 * @return the system property of that name
	 */
	public static String getPropertyValueByName(String name) {
		return System.getProperty(name);
	}

	/**
	 * Logs a message for CCMS, at SEVERE when it tells of an error
	 */
	public static void outputCCMSLog(Logger logger, boolean error, String msg) {
		logger.log(error ? Level.SEVERE : Level.INFO, "CCMS: " + msg);
	}
}
