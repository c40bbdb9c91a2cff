/*
 * Stand-in for the host platform's log service: error writes the message to the log4j logger
 * "error" (log4j.properties sends it to standard error).
 */
package com.milatec.pf.util.service;

import org.apache.log4j.Logger;

public class Log {
	public static void error(String message) {
		Logger.getLogger("error").error(message);
	}
}
