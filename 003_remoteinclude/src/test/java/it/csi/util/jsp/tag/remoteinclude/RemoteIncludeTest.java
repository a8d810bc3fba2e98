/*
 * Tests the remote include tag, PageCache and PageRequest against an HTTP server on the loopback
 * interface that serves "<p>remote</p>" at /page and counts each hit. The cache test reads that
 * shared counter as differences from its starting value, so requests made by other tests do not
 * affect it. Captured log output shows that logger names are built from the application name
 * parameter.
 */
package it.csi.util.jsp.tag.remoteinclude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpServer;

public class RemoteIncludeTest {

	private static HttpServer server;
	private static String base;
	private static final AtomicInteger hits = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// paths without a context, such as /missing, get 404 from the server
		server.createContext("/page", exchange -> {
			hits.incrementAndGet();
			byte[] body = "<p>remote</p>".getBytes("UTF-8");
			// The declared length is the body's byte count, 13 for this ASCII text.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void tagIncludesRemotePageFromProvider() throws Exception {
		MockServletContext servletContext = new MockServletContext();
		// The parameter name is "remincl.resource.provider." plus the tag's provider, "local"; its
		// value, base, is the prefix that the tag's url is appended to.
		servletContext.addInitParameter("remincl.resource.provider.local", base);
		servletContext.addInitParameter("appName", "myApp");
		MockPageContext pageContext = new MockPageContext(servletContext);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%c %m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			RemoteIncludeTag tag = new RemoteIncludeTag();
			tag.setPageContext(pageContext);
			tag.setResourceProvider("local");
			tag.setLoggerConfigParameter("appName");
			tag.setUrl("/page");
			assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
			// Flushing moves the buffered tag output into the mock response before it is read.
			pageContext.getOut().flush();
			assertEquals("<p>remote</p>", ((MockHttpServletResponse) pageContext.getResponse()).getContentAsString());

			tag.setUrl("/missing");
			try {
				tag.doEndTag();
				fail("404 included");
			} catch (JspTagException e) {
				// The 404 reaches the page as a JspTagException whose message carries the full
				// URL.
				assertTrue(e.getMessage(), e.getMessage().contains(base + "/missing"));
			}
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		// the logger name is taken from the context parameter that loggerConfigParameter names
		assertTrue(log.toString().contains("myApp.REMINCL [PageCache::requestRemotePage] - page=" + base + "/page"));
		assertTrue(log.toString().contains("myApp.util.performance [Reperimento risorsa remota::requestRemotePage()]"));
	}

	@Test
	public void cacheFetchesOnlyMissingOrStalePages() throws Exception {
		PageCache cache = new PageCache();
		String url = base + "/page";
		int before = hits.get();
		assertEquals("<p>remote</p>", new String(cache.requestRemotePage(url), "UTF-8"));
		cache.requestRemotePage(url);
		assertEquals(1, hits.get() - before);

		// the default cache time is one day
		Field pages = PageCache.class.getDeclaredField("cachedPage");
		pages.setAccessible(true);
		Page page = (Page) ((Map) pages.get(cache)).get(url);
		// 2 * 24 * 60 * 60 * 1000 = 172800000 ms, which puts the page past the default, so the
		// next request fetches again.
		page.setTime(String.valueOf(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		cache.requestRemotePage(url);
		assertEquals(2, hits.get() - before);

		// any age is older than a negative cache time
		cache.setCacheTime(-1);
		cache.requestRemotePage(url);
		assertEquals(3, hits.get() - before);

		cache.setCacheTime(PageCache.DEFAULT_CACHE_TIME);
		cache.requestRemotePage(url);
		assertEquals(3, hits.get() - before);
		// a cache that has fetched a page can be serialized, for example with the session
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(cache);
		cache.clearCache();
		cache.requestRemotePage(url);
		// clearCache removes the entry, so this request fetches again even within the cache time.
		assertEquals(4, hits.get() - before);
	}

	@Test
	public void requestFailuresThrowRemoteResourceException() throws Exception {
		int closedPort;
		// The socket is bound to a free port and then closed, leaving a port where nothing
		// listens.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		// An empty URL, a 404 and a closed port must each raise RemoteResourceException, whose
		// constructor puts the URL after ": " at the end of the message.
		String[] urls = { "", base + "/missing", "http://127.0.0.1:" + closedPort + "/page" };
		for (String url : urls) {
			try {
				new PageRequest().getHtmlCode(url);
				fail("fetched " + url);
			} catch (RemoteResourceException e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith(": " + url));
			}
		}
		assertEquals("<p>remote</p>", new String(new PageRequest().getRemoteResource(base + "/page"), "UTF-8"));
	}
}
