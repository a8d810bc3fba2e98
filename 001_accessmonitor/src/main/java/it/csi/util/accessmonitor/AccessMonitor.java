/*
 * Servlet filter that logs, at DEBUG level, the request, servlet context, cookies and session of
 * each HTTP request, and times the rest of the filter chain with a StopWatch. init reads the init
 * parameters and builds one parent logger plus four child loggers, so each kind of dump can be
 * turned on or off separately. doFilter decides through isTimeToFilter whether this pass is the
 * first one for the request object. It then runs the request, context and cookie dumps, times the
 * chain, and dumps the session afterwards. When testSerializableSession is set, dumpSession
 * serializes each session attribute and, on failure, hands it to checkObject, which tests each
 * field on its own through checkSerializable.
 */
package it.csi.util.accessmonitor;

import it.csi.util.performance.StopWatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Logga alcune informazioni registrabili a livello DEBUG su alcuni parametri relativi agli accessi
 * e misura in modo granulare i singoli accessi.
 * 
 * <p>
 * Init-parameter specifici:
 * 
 * <ul>
 * <li>loggerName: se non specificato, utilizzo il nome standard, 
 * altrimenti il nome reale del logger viene
 * preceduto dal valore indicato e dal punto (es.: nomeApp.util.accessmonitor).
 * <li>testSerializableSession (default: false)
 * <li>skipForwards (default: true, forward considerati come richiesta unica)
 * </ul>
 */
public class AccessMonitor implements Filter {
	private static final String CLASS_NAME = "AccessMonitor";
	private static final String LOGGER_NAME_POSTFIX = "util.accessmonitor";
	/**
	 * Request attribute key that isTimeToFilter uses to tell the first pass of a request through
	 * this filter from later passes of the same request object.
	 */
	private static final String FIRST_REQUEST_KEY = AccessMonitor.class.getName() + ".FIRST_REQUEST";

	private static final String PARAM_LOGGER_NAME = "loggerName";
	private static final String PARAM_TEST_SERIALIZATION =
		"testSerializableSession";
	private static final String PARAM_SKIP_FORWARDS = "skipForwards";
	
	private static final String STOPWATCH_CONTEXT = "monitor accessi";
	
	/**
	 * Holds the loggerName init parameter as given, or null when it is absent; it is used both as
	 * the logger prefix and as the StopWatch argument.
	 */
	private String appCode = null;
	private boolean testSerialization = false;
	private boolean skipForwards = true;
	private Logger logger = null;
	private Logger requestLogger = null;
	private Logger sessionLogger = null;
	private Logger contextLogger = null;
	private Logger cookiesLogger = null;

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		testSerialization =
			"true".equalsIgnoreCase(
				filterConfig.getInitParameter(PARAM_TEST_SERIALIZATION));
		// Any value other than "false" (case ignored), including a missing parameter, leaves
		// skipForwards true, while testSerialization above needs exactly "true".
		skipForwards =
			!"false".equalsIgnoreCase(filterConfig.getInitParameter(PARAM_SKIP_FORWARDS));
		
		appCode = filterConfig.getInitParameter(PARAM_LOGGER_NAME);
		
		// Example: loggerName "nomeApp" gives parent "nomeApp.util.accessmonitor" and children
		// such as "nomeApp.util.accessmonitor.session"; without the parameter the parent is plain
		// "util.accessmonitor".
		final String loggerName = (appCode == null ? LOGGER_NAME_POSTFIX : appCode + "." + LOGGER_NAME_POSTFIX);
		logger = Logger.getLogger(loggerName);
		requestLogger = Logger.getLogger(loggerName + ".request");
		sessionLogger = Logger.getLogger(loggerName + ".session");
		contextLogger = Logger.getLogger(loggerName + ".context");
		cookiesLogger = Logger.getLogger(loggerName + ".cookies");

		logger.info("[AccessMonitor::init] Filtro inizializzato!");
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}
	
	/**
	 * Returns true on the first pass and false on every later pass through the same request
	 * object. It has a side effect: each call rewrites the marker attribute, so it must be called
	 * exactly once per pass.
	 */
	public boolean isTimeToFilter(HttpServletRequest request) {
		if (!skipForwards)
			return true;

		// evito il doppio logging nel caso dei forward (senza ri-includere o ri-forwardare)
		/*
		 * !!!! NOTA !!!!!
		 * 
		 * Il controllo che sto facendo è banale: considerera' anche i dispatcher 
		 * 'include' come forward e perdera' quindi informazioni.
		 */
		
			Boolean firstRequest = (Boolean)request.getAttribute(FIRST_REQUEST_KEY);
			// First pass: no marker yet, so TRUE is stored and returned. A forward back into this
			// filter finds TRUE, stores FALSE and returns false, and so does any pass after that.
			if (firstRequest == null)
				firstRequest = Boolean.TRUE;
			else
				firstRequest = Boolean.FALSE;
			// The marker is set before dumpRequest runs, so it appears in the logged request
			// attributes.
			request.setAttribute(FIRST_REQUEST_KEY, firstRequest);
			return firstRequest.booleanValue();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(
		ServletRequest servletRequest,
		ServletResponse response,
		FilterChain chain)
		throws IOException, ServletException {

		logger.debug("[AccessMonitor::doFilter] BEGIN");

		if (servletRequest instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			if (isTimeToFilter(request)) {
				String requestStr = request.getRequestURI();
				if (request.getQueryString() != null)
					requestStr +=
						"?" + request.getQueryString().trim();

				logger.debug("[AccessMonitor::doFilter] Request: "
						+ requestStr);
				
				// The three dumps run before start(), so their logging time is not counted in the
				// measured service time.
				StopWatch watcher = new StopWatch(appCode);
				try {
					dumpRequest(request);
					dumpContext(request);
					dumpCookies(request);
					// abilito lo stopwatch
					watcher.start();
						// dumpSession runs only after the chain returns normally, so it sees the
						// session attributes that later filters and servlets set. If the chain
						// throws, stop() and dumpSession are skipped, but dumpElapsed in the
						// finally block still runs.
						chain.doFilter(request, response);
					watcher.stop();
					dumpSession(request);
				 } finally {
				 	watcher.dumpElapsed(CLASS_NAME, "doFilter", STOPWATCH_CONTEXT, "Tempo di servizio per richiesta: " + requestStr);
				}
			} else {
				chain.doFilter(servletRequest, response);
			}
		} else {
			chain.doFilter(servletRequest, response);
		}

		logger.debug("[AccessMonitor::doFilter] END");
		
	}

	/**
	 * Esegue il dump della richiesta.
	 * 
	 * @param request
	 */
	private void dumpRequest(HttpServletRequest request) {
		if (requestLogger.isDebugEnabled()) {		
			requestLogger.debug("[AccessMonitor::dumpRequest] BEGIN");
			requestLogger.debug(
				"[AccessMonitor::dumpRequest] request: "
					+ request);
			requestLogger.debug(
				"[AccessMonitor::dumpRequest] request.hashCode(): "
					+ request.hashCode());					
			requestLogger.debug(
				"[AccessMonitor::dumpRequest] request.getRequestURL(): "
					+ request.getRequestURL());
			requestLogger.debug(
				"[AccessMonitor::dumpRequest] request.getQueryString(): "
					+ request.getQueryString());					
			requestLogger.debug(
				"[AccessMonitor::dumpRequest] request.isRequestedSessionIdFromCookie(): "
					+ request.isRequestedSessionIdFromCookie());
			// getSession(false) is used so that logging never creates a session for a request that
			// has none.
			requestLogger.debug(
				"[AccessMonitor::dumpRequest] request.getSession(): "
					+ request.getSession(false));
			for (Enumeration e = request.getAttributeNames();
				e.hasMoreElements();
				) {
				String name = (String) e.nextElement();
				Object value = request.getAttribute(name);
				requestLogger.debug(
					"[AccessMonitor::dumpRequest] request attribute "
						+ name
						+ " = "
						+ value);
			}
		
			requestLogger.debug("[AccessMonitor::dumpRequest] END");
		}
	}

	/**
	 * Esegue il dump della sessione.
	 * 
	 * @param request
	 */
	private void dumpSession(HttpServletRequest request) {
		if (sessionLogger.isDebugEnabled()) {
			sessionLogger.debug("[AccessMonitor::dumpSession] BEGIN");

			// With no session, the serialization test is skipped entirely and only "session: null"
			// is logged.
			HttpSession session = request.getSession(false);
			if (session != null) {
				long sessionSize = 0L;
				boolean serializable = true;
				boolean validSize = true;

				sessionLogger.debug(
					"[AccessMonitor::dumpSession] session: " + session);
				sessionLogger.debug(
					"[AccessMonitor::dumpSession] session.getId(): "
						+ session.getId());
				sessionLogger.debug(
					"[AccessMonitor::dumpSession] session.isNew(): "
						+ session.isNew());
				sessionLogger.debug(
					"[AccessMonitor::dumpSession] session.getCreationTime(): "
						+ session.getCreationTime());
				sessionLogger.debug(
					"[AccessMonitor::dumpSession] session.getServletContext(): "
						+ session.getServletContext());
				for (Enumeration e = session.getAttributeNames();
					e.hasMoreElements();
					) {
					String name = (String) e.nextElement();
					Object value = session.getAttribute(name);
					sessionLogger.debug(
						"[AccessMonitor::dumpSession] session attribute "
							+ name
							+ " = "
							+ value);
					// Each attribute is written to its own stream, so sessionSize is the sum of
					// separate byte counts, each with its own stream header. It is not the size of
					// the session written as one stream.
					if (testSerialization) {
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							ObjectOutputStream oos =
								new ObjectOutputStream(baos);
							try {
								oos.writeObject(value);
								// Sizes are summed in a long, so many large attributes cannot
								// overflow the total.
								sessionSize += baos.size();
								sessionLogger.debug(
									"[AccessMonitor::dumpSession] session attribute data size = "
										+ baos.size()
										+ " bytes");
							} finally {
								oos.close();
								baos.close();
							}
						} catch (IOException ex) {
							// An IOException, such as NotSerializableException, marks the whole
							// session as not serializable. Later attributes are still sized and
							// logged.
							validSize = false;
							serializable = false;
							// checkObject names the fields that fail on their own. The value here
							// is never null, since writeObject(null) does not throw.
							checkObject(name, value);
						}
					}
				}
				// Once any attribute fails, the final message reports NOT SERIALIZABLE no matter
				// how many other attributes succeeded.
				if (serializable) {
					if (validSize) {
						sessionLogger.debug(
							"[AccessMonitor::dumpSession] session is serializable: session size = "
								+ sessionSize);
					} else {
						sessionLogger.debug(
							"[AccessMonitor::dumpSession] session is serializable");
					}
				} else {
					sessionLogger.debug(
						"[AccessMonitor::dumpSession] session is NOT SERIALIZABLE!!!");
				}
			} else {
				sessionLogger.debug("[AccessMonitor::dumpSession] session: null");
			}
	
			sessionLogger.debug("[AccessMonitor::dumpSession] END");
	
		}
	}

	/**
	 * Esegue il dump del context.
	 * 
	 * @param request
	 */
	private void dumpContext(HttpServletRequest request) {
		if (contextLogger.isDebugEnabled()) {
			contextLogger.debug("[AccessMonitor::dumpContext] BEGIN");
			HttpSession session = request.getSession(false);
			// The context is reached through the session, so a request without a session logs
			// "context: null".
			if (session != null && session.getServletContext() != null) {
				ServletContext context = session.getServletContext();
				contextLogger.debug(
					"[AccessMonitor::dumpContext] context: " + context);
				contextLogger.debug(
					"[AccessMonitor::dumpContext] context.getMajorVersion(): "
						+ context.getMajorVersion());
				contextLogger.debug(
					"[AccessMonitor::dumpContext] context.getMinorVersion(): "
						+ context.getMinorVersion());
				contextLogger.debug(
					"[AccessMonitor::dumpContext] context.getServerInfo(): "
						+ context.getServerInfo());
				contextLogger.debug(
					"[AccessMonitor::dumpContext] context.getServletContextName(): "
						+ context.getServletContextName());
				for (Enumeration e = context.getAttributeNames();
					e.hasMoreElements();
					) {
					String name = (String) e.nextElement();
					Object value = context.getAttribute(name);
					contextLogger.debug(
						"[AccessMonitor::dumpContext] context attribute "
							+ name
							+ " = "
							+ value);
				}
				for (Enumeration e = context.getInitParameterNames();
					e.hasMoreElements();
					) {
					String name = (String) e.nextElement();
					Object value = context.getInitParameter(name);
					contextLogger.debug(
						"[AccessMonitor::dumpContext] context init parameter "
							+ name
							+ " = "
							+ value);
				}
			} else {
				contextLogger.debug("[AccessMonitor::dumpContext] context: null");
			}
	
			contextLogger.debug("[AccessMonitor::dumpContext] END");
		}
	}

	/**
	 * Esegue il dump dei Cookies.
	 * 
	 * @param request
	 */
	private void dumpCookies(HttpServletRequest request) {
		if (cookiesLogger.isDebugEnabled()) {
			cookiesLogger.debug("[AccessMonitor::dumpCookies] BEGIN");
			// getCookies returns null, not an empty array, when the request carries no cookies,
			// hence the separate branch.
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					cookiesLogger.debug(
						"[AccessMonitor::dumpCookies] cookies["
							+ i
							+ "].getDomain(): "
							+ cookies[i].getDomain());
					cookiesLogger.debug(
						"[AccessMonitor::dumpCookies] cookies["
							+ i
							+ "].getName(): "
							+ cookies[i].getName());
					cookiesLogger.debug(
						"[AccessMonitor::dumpCookies] cookies["
							+ i
							+ "].getPath(): "
							+ cookies[i].getPath());
				}
			} else {
				cookiesLogger.debug("[AccessMonitor::dumpCookies] cookies: null");
			}
	
			cookiesLogger.debug("[AccessMonitor::dumpCookies] END");
	
		}
	}

	/**
	 * Testa un parametro per controllarne la Serializable.
	 * 
	 * @param objectName nome dell'attributo alla quale si riferisce l'object
	 * @param objectValue l'oggetto da testare
	 * @return risultato del test
	 */
	private boolean checkObject(String objectName, Object objectValue) {
		sessionLogger.debug("[AccessMonitor::checkObject] BEGIN");

		boolean serializable = true;
		// Only fields declared by the runtime class itself are examined; inherited fields are not,
		// so a failing field in a superclass goes unreported here.
		Class objectClass = objectValue.getClass();
		Field[] fields = objectClass.getDeclaredFields();
		
		sessionLogger.debug(
			"[AccessMonitor::checkObject] now examining all fields of object '"
				+ objectName
				+ "' of type = "
				+ objectClass.getName());

		for (int i = 0; i < fields.length; i++) {
			int modifiers = fields[i].getModifiers();
			// Static and transient fields are skipped because Java serialization does not write
			// them, so they cannot cause the failure.
			if (!Modifier.isStatic(modifiers)
				&& !Modifier.isTransient(modifiers)) {
				try {
					// setAccessible is needed to read private fields. Any Throwable from it, or
					// from get, is caught for this field only, and the loop moves on to the next
					// field.
					fields[i].setAccessible(true);
					Object result = fields[i].get(objectValue);
					// A field holding null serializes without error, so it is never reported as
					// failing.
					if (checkSerializable(result) < 0) {
						sessionLogger.debug(
							"[AccessMonitor::checkObject] attribute "
								+ objectName
								+ "."
								+ fields[i].getName()
								+ " of type '"
								+ fields[i].getType().getName()
								+ "' is NOT Serializable !!");
						serializable = false;
					}
				} catch (Throwable t) {
					// probabilmente l'eccezione e' lanciata perche' tento di effettuare il get 
					// sull fields
					// Nel caso di un debugger o di un secManager verra' scatenata una exception
					sessionLogger.debug(
						"[AccessMonitor::checkObject] test failed for field " + objectName + "." + fields[i].getName(),
						t);
				}
			}
		}
		sessionLogger.debug("[AccessMonitor::checkObject] END");
		// Returns false if any examined field failed to serialize on its own. It returns true when
		// no field alone fails, for example when the failure lies in an inherited field.
		return serializable;
	}

	/**
	 * Testa un oggetto per controllarne la Serializable.
	 * Restituisce -1 an caso di errore, altrimenti il numero di byte.
	 * 
	 * @param object da testare
	 * @return risultato del test (size oppure -1)
	 */
	private int checkSerializable(Object object) {
		// Returns the serialized byte count, which is always positive on success because of the
		// stream header. It returns -1 when any Exception is thrown while writing or closing.
		int size = 0;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			try {
				oos.writeObject(object);
				size = baos.toByteArray().length;
			} finally {
				// The close calls sit in a finally block, so they run even when writeObject fails.
				// An exception from close is also turned into -1.
				oos.close();
				baos.close();
			}
		} catch (Exception ex) {
			size = -1;
		}
		return size;
	}

}
