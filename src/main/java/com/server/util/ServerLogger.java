/*
 * Wraps the log4j logger named Server and joins varargs with commas. info and debug start the text
 * on a new line and warn does not. err passes the throwable so that log4j records its stack trace.
 */
package com.server.util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServerLogger {
	private static Logger logger = Logger.getLogger("Server");
	public static void info(Object...info) {
		logger.info("\n"+StringUtils.join(info, ","));
	}

	public static void debug(Object... debug) {
		logger.debug("\n"+StringUtils.join(debug, ","));
	}

	public static void warn(Object... warn) {
		logger.warn(StringUtils.join(warn, ","));
	}

	public static void err(Throwable t, String msg) {
		logger.error(msg, t);
	}
}
