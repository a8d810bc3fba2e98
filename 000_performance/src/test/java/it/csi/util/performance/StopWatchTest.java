/*
 * Checks that StopWatch writes its elapsed-time line to a logger named after the application code,
 * and to the bare "util.performance" logger when the code is null, by capturing root-logger
 * output.
 */
package it.csi.util.performance;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class StopWatchTest {

	@Test
	public void dumpsElapsedTimeOnTheAppLogger() throws Exception {
		StringWriter log = new StringWriter();
		// The "%c %m%n" layout puts the logger name before each message, so every captured line
		// starts with the category the assertions compare.
		WriterAppender appender = new WriterAppender(new PatternLayout("%c %m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			StopWatch watcher = new StopWatch("app");
			watcher.start();
			Thread.sleep(20);
			watcher.stop();
			watcher.dumpElapsed("Cls", "method", "ctx", "msg");
			// This watch is never started or stopped, so both times stay 0 and it logs 0 ms; only
			// its logger name is checked.
			new StopWatch(null).dumpElapsed("Cls", "other", "ctx", "msg");
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		String[] lines = log.toString().split("\n");
		String prefix = "app.util.performance [Cls::method] ctx - msg - tempo trascorso: ";
		assertTrue(lines[0], lines[0].startsWith(prefix));
		// The number sits between the prefix and the trailing " ms"; the 20 ms sleep gives the
		// lower bound.
		long elapsed = Long.parseLong(lines[0].substring(prefix.length(), lines[0].length() - " ms".length()));
		assertTrue(elapsed >= 20 && elapsed < 5000);
		assertTrue(lines[1], lines[1].startsWith("util.performance [Cls::other]"));
	}
}
