/*
 * Checks FileLogger by attaching an in-memory appender to each of the log4j loggers named system,
 * error and debug, running FileLogger.main, and then counting and reading the rendered messages
 * each appender received. After each test, detach stops debug copying and removes the appenders,
 * so they collect nothing further.
 */
package cn.com.brivotia.netcert.framework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class FileLoggerTest {
	/** Keeps what one of the four loggers is handed. */
	static class Kept extends AppenderSkeleton {
		/**
		 * Holds each message's rendered text in arrival order; the test reads it only after the
		 * logging calls return.
		 */
		final List<String> msgs = new ArrayList<String>();

		protected void append(LoggingEvent e) {
			msgs.add(e.getRenderedMessage());
		}

		public void close() {
		}

		/**
		 * No layout is needed because append keeps the rendered message rather than a formatted
		 * line.
		 */
		public boolean requiresLayout() {
			return false;
		}
	}

	/**
	 * Paired by index with kept: kept[0] collects the system log, kept[1] the error log and
	 * kept[2] the debug log.
	 */
	private final String[] names = { "system", "error", "debug" };
	private final Kept[] kept = { new Kept(), new Kept(), new Kept() };

	@After
	public void detach() {
		FileLogger.stopDebug();
		for (int i = 0; i < names.length; i++)
			Logger.getLogger(names[i]).removeAppender(kept[i]);
	}

	@Test
	public void mainWritesToEachLogAndCopiesSystemMessagesToDebug() {
		for (int i = 0; i < names.length; i++)
			Logger.getLogger(names[i]).addAppender(kept[i]);
		FileLogger.main(new String[0]);
		List<String> sys = kept[0].msgs, err = kept[1].msgs, dbg = kept[2].msgs;
		assertEquals(10, sys.size());
		assertEquals("sys log", sys.get(0));
		assertEquals(10, err.size());
		assertEquals("[" + FileLogger.class.getName() + "] error", err.get(0));
		// debug is on: each system message is copied to the debug log beside the debug messages
		assertEquals(20, dbg.size());
		assertTrue(dbg.get(0), dbg.get(0).contains("]sys log"));
		assertTrue(dbg.get(1), dbg.get(1).contains("]debug s"));

		// Once debug is stopped, a system message still reaches the system log (10 to 11), but
		// neither it nor the debug message is added to the debug log, which stays at 20.
		FileLogger.stopDebug();
		FileLogger log = FileLogger.getLogger(FileLoggerTest.class);
		log.syslog("after");
		log.debugLog("dropped");
		assertEquals(11, sys.size());
		assertEquals(20, dbg.size());
	}
}
