/*
 * Writes "service,command,time" lines to the log4j logger named profile, and holds a volatile
 * on/off flag that is changed through setOpen.
 */
package com.server.util;

import org.apache.log4j.Logger;

public class Profile {
	
	private static volatile boolean open = true;
	
	private static Logger log = Logger.getLogger("profile");

	public static void profile( String service, String command, long time) {
		log.info(String.format("%s,%s,%s", service, command, time));
	}

	public static void setOpen(boolean able) {
		open = able;
	}

	public static boolean isOpen() {
		return open;
	}
}
