/*
 * Keeps the Spring ApplicationContext in a static field so code outside Spring can reach it:
 * Spring calls setApplicationContext on this bean, and the static getApplicationContext hands the
 * stored context to callers such as ServiceBeanLocator. Until Spring has made that call,
 * getApplicationContext returns null. Each method times itself with one shared static StopWatch.
 */
package it.csi.util.beanlocatorfactory;

import it.csi.util.performance.StopWatch;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Acquisisco l'application context di spring all'interno di un applicativo che
 * utilizza spring
 * 
 */
public class SpringApplicationContextManager implements
		ApplicationContextAware {

	/**
	 * Static, so a context set through any instance is seen by every static caller, and a later
	 * set replaces it.
	 */
	private static ApplicationContext currentApplicationContext = null;
	private static StopWatch watcher = new StopWatch("SpringApplicationContextManager");

	public void setApplicationContext(ApplicationContext currentApplicationContext) {
		watcher.start();
		
		SpringApplicationContextManager.currentApplicationContext = currentApplicationContext;
		
		watcher.stop();
		
		watcher.dumpElapsed("it.csi.util.beanlocatorfactory.SpringApplicationContextManager",
				"setApplicationContext()", 
				"Set Application Context", "Terminato");
		
	}

	public static ApplicationContext getApplicationContext() {
		watcher.start();
		if (currentApplicationContext == null) {
			watcher.stop();
			watcher.dumpElapsed("it.csi.util.beanlocatorfactory.SpringApplicationContextManager",
					"getApplicationContext()", 
					"Spring Application Context is NULL", 
					"Terminato");
			
			// ServiceBeanLocator turns this null into a ServiceBeanLocatorException.
			return null;
		}
		watcher.stop();
		watcher.dumpElapsed("it.csi.util.beanlocatorfactory.SpringApplicationContextManager",
				"getApplicationContext()", 
				"Get Application Context", "Terminato");
			
		return currentApplicationContext;
	}

}
