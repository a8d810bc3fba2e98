/*
 * Drives the AccessMonitor filter with Spring mock servlet objects and checks the captured log
 * output for its request, context, cookie and session dumps and its timing line. Each test builds
 * a filter through monitor, with at most one extra init parameter, and a request carrying a query
 * string, a cookie and a session attribute. The tests cover the default run, the session
 * serialization check enabled by testSerializableSession, and a second pass of the same request
 * with and without skipForwards.
 */
package it.csi.util.accessmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AccessMonitorTest {

	private final StringWriter log = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%c %m%n"), log);

	@Before
	public void addAppender() {
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void removeAppender() {
		Logger.getRootLogger().removeAppender(appender);
	}

	/**
	 * loggerName is always "app", so every expected category starts with "app."; a null param adds
	 * no other parameter.
	 */
	private AccessMonitor monitor(String param, String value) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("loggerName", "app");
		if (param != null)
			config.addInitParameter(param, value);
		AccessMonitor monitor = new AccessMonitor();
		monitor.init(config);
		return monitor;
	}

	private MockHttpServletRequest request() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
		// The trailing space is part of the query string, and the request dump is expected to show
		// it unchanged.
		request.setQueryString("a=1 ");
		request.setCookies(new Cookie("c1", "v1"));
		request.getSession().setAttribute("name", "value");
		return request;
	}

	private int count(String text) {
		// Splitting on the quoted literal with limit -1 keeps trailing empty pieces: "xAxA" split
		// on "A" gives three pieces, so the count is two.
		return log.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void dumpsAndTimesRequest() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		monitor(null, null).doFilter(request(), new MockHttpServletResponse(), chain);

		assertTrue(chain.getRequest() != null);
		String out = log.toString();
		assertTrue(out.contains("app.util.accessmonitor.request [AccessMonitor::dumpRequest] request.getQueryString(): a=1 "));
		assertTrue(out.contains("app.util.accessmonitor.context [AccessMonitor::dumpContext] context.getMajorVersion()"));
		assertTrue(out.contains("app.util.accessmonitor.cookies [AccessMonitor::dumpCookies] cookies[0].getName(): c1"));
		assertTrue(out.contains("app.util.accessmonitor.session [AccessMonitor::dumpSession] session attribute name = value"));
		assertTrue(out.contains("app.util.performance [AccessMonitor::doFilter] monitor accessi - Tempo di servizio per richiesta: /app/page?a=1 - tempo trascorso: "));
		// without the serialization test no size is computed
		assertFalse(out.contains("data size"));
	}

	@Test
	public void testsSessionSerialization() throws Exception {
		MockHttpServletRequest request = request();
		// Holder is Serializable, but its lock field is a plain Object, so the monitor is expected
		// to name that field and its type and report the whole session as not serializable.
		request.getSession().setAttribute("holder", new Holder());
		monitor("testSerializableSession", "true").doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

		String out = log.toString();
		// The size expected for the "value" attribute is the byte count that serializedSize gets
		// by serializing that String alone.
		assertTrue(out.contains("session attribute data size = " + serializedSize("value") + " bytes"));
		assertTrue(out.contains("attribute holder.lock of type 'java.lang.Object' is NOT Serializable !!"));
		assertTrue(out.contains("session is NOT SERIALIZABLE!!!"));
		assertFalse(out.contains("session is serializable"));
	}

	@Test
	public void attributeOfClassNotSerializableFailsTheTest() throws Exception {
		MockHttpServletRequest request = request();
		// Plain does not implement Serializable at all, which alone is expected to make the
		// session not serializable.
		request.getSession().setAttribute("plain", new Plain());
		monitor("testSerializableSession", "true").doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

		assertTrue(log.toString().contains("session is NOT SERIALIZABLE!!!"));
	}

	@Test
	public void serializableSessionGivesTotalSize() throws Exception {
		// The uppercase "TRUE" still enables the check; the only attribute is the String, so the
		// session size equals that value's serialized size.
		monitor("testSerializableSession", "TRUE").doFilter(request(), new MockHttpServletResponse(), new MockFilterChain());

		assertTrue(log.toString().contains("session is serializable: session size = " + serializedSize("value")));
	}

	@Test
	public void forwardIsCountedOnce() throws Exception {
		AccessMonitor monitor = monitor(null, null);
		MockHttpServletRequest request = request();
		monitor.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		MockFilterChain forward = new MockFilterChain();
		// Passing the same request object again acts as a forward: the chain still runs, but the
		// default monitor dumps and times only the first pass.
		monitor.doFilter(request, new MockHttpServletResponse(), forward);

		assertTrue(forward.getRequest() != null);
		assertEquals(1, count("[AccessMonitor::dumpRequest] BEGIN"));
		assertEquals(1, count("tempo trascorso"));
	}

	@Test
	public void forwardIsDumpedAgainWhenNotSkipped() throws Exception {
		AccessMonitor monitor = monitor("skipForwards", "false");
		MockHttpServletRequest request = request();
		monitor.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		monitor.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

		assertEquals(2, count("[AccessMonitor::dumpRequest] BEGIN"));
		assertEquals(2, count("tempo trascorso"));
	}

	/**
	 * Closing the stream flushes its buffered data before the byte count is read.
	 */
	private static int serializedSize(Object value) throws Exception {
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(baos);
		oos.writeObject(value);
		oos.close();
		return baos.size();
	}

	static class Holder implements java.io.Serializable {
		private final String label = "ok";
		private final Object lock = new Object();
	}

	static class Plain {
		private final String label = "ok";
	}
}
