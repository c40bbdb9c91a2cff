/*
 * Routes messages to four log4j loggers named system, error, debug and access through a per-class
 * wrapper, with one process-wide debug switch. Error and debug entries are prefixed with the
 * creating class name; system and access entries are not. syslog also copies each message to the
 * debug log while debugging is on.
 */
package cn.com.brivotia.netcert.framework.log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class FileLogger {
	private String clzName;
	private Logger sysLog = null;
	private Logger errLog = null;
	private Logger debugLog = null;
	private Logger accessLog = null;
	/**
	 * Shared by all instances; the switch methods write it under the write lock, debugLog reads it
	 * under the read lock, and isDebug reads it without locking.
	 */
	private static boolean debug = false;
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public static FileLogger getLogger(Class clz) {
		return new FileLogger(clz.getName());
	}

	public static void startDebug() {
		lock.writeLock().lock();
		try {
			debug = true;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public static void stopDebug() {
		lock.writeLock().lock();
		try {
			debug = false;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public static boolean isDebug() {
		return debug;
	}

	private FileLogger(String clzName) {
		sysLog = Logger.getLogger("system");
		errLog = Logger.getLogger("error");
		debugLog = Logger.getLogger("debug");
		accessLog = Logger.getLogger("access");
		this.clzName = clzName;
	}

	public void syslog(String msg) {
		sysLog.info(msg);
		if (isDebug()) {
			debugLog(msg);
		}
	}

	public void errlog(String msg) {
		errLog.info(format(msg));
	}

	public void errlog(String msg, Throwable e) {
		errLog.info(format(msg), e);
	}

	public void debugLog(String msg) {
		boolean debug = false;
		lock.readLock().lock();
		try {
			debug = FileLogger.debug;
		} finally {
			lock.readLock().unlock();
		}
		if (debug) {
			StringBuffer sb = new StringBuffer();
			// Example: on thread main with id 1, this gives a separator, then Thread [main 1]msg,
			// then a separator, before format adds the class prefix.
			sb.append("\r\n=========================================\r\n")
					.append("Thread [")
					.append(Thread.currentThread().getName())
					.append(" ")
					.append(Thread.currentThread().getId())
					.append("]")
					.append(msg)
					.append("\r\n=========================================\r\n");
			debugLog.info(format(sb.toString()));
		}
	}

	public void accessLog(String msg) {
		if (accessLog != null) {
			accessLog.info(msg);
		}
	}

	/**
	 * Example: [cn.com.brivotia.netcert.framework.log.FileLogger] error.
	 */
	private String format(String msg) {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(clzName).append("] ").append(msg);
		return sb.toString();
	}

	public static void main(String args[]) {
		FileLogger log = FileLogger.getLogger(FileLogger.class);
		FileLogger.startDebug();
		for (int i = 0; i < 10; i++) {
			log.syslog("sys log");
			log.errlog("error");
			log.debugLog("debug s");
		}
	}
}
