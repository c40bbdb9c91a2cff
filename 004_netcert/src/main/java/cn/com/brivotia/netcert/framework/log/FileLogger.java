/*
 * Writes messages through three log4j loggers named system, error and debug, and tags error and
 * debug lines with the name of the class the logger was made for. A single static debug switch,
 * shared by every instance, gates debugLog. startDebug and stopDebug set that switch under the
 * write side of a shared read-write lock, and debugLog reads it under the read side.
 */
package cn.com.brivotia.netcert.framework.log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class FileLogger {
	private String clzName;
	private static boolean debug = false;

	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private Logger sysLog = Logger.getLogger("system");
	private Logger errLog = Logger.getLogger("error");
	private Logger debugLog = Logger.getLogger("debug");

	/**
	 * Each call builds a new instance and nothing is cached, but all instances share the same
	 * three named log4j loggers.
	 */
	public static FileLogger getLogger(Class clz) {
		FileLogger fl = new FileLogger(clz.getName());
		return fl;
	}

	/**
	 * 开始debug 问题：高并发情况下，读大于写，下面方法可能不能立刻得到执行。
	 */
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
		this.clzName = clzName;
	}

	/**
	 * Unlike the other methods, this writes the text as given, without the class-name prefix.
	 */
	public void syslog(String s) {
		sysLog.info(s);
	}

	public void errlog(String s) {
		// Error messages go to the error logger at info level, not error level.
		errLog.info(format(s));
	}

	public void errlog(String s, Throwable t) {
		errLog.info(format(s), t);
	}

	public void debugLog(String s) {
		boolean b = false;
		// The flag is copied under the read lock, and the message is built and written after the
		// lock is released, so a stopDebug that arrives in between does not stop this one message.
		lock.readLock().lock();
		try {
			b = debug;
		} finally {
			lock.readLock().unlock();
		}
		if (b) {
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n=========================================\r\n")
					.append("Thread [").append(Thread.currentThread().getName())
					.append(" ").append(Thread.currentThread().getId())
					.append("]").append(s)
					.append("\r\n=========================================\r\n");
			debugLog.info(format(sb.toString()));
		}
	}

	/**
	 * For example, a logger made from FileLogger.class turns "error" into
	 * "[cn.com.brivotia.netcert.framework.log.FileLogger] error".
	 */
	private String format(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(clzName).append("] ").append(s);
		return sb.toString();
	}

	public static void main(String[] arg) {
		FileLogger fl = FileLogger.getLogger(FileLogger.class);
		FileLogger.startDebug();
		for (int i = 0; i < 10; i++) {
			fl.syslog("sys log");
			fl.errlog("error");
			fl.debugLog("debug s");
		}
	}
}
