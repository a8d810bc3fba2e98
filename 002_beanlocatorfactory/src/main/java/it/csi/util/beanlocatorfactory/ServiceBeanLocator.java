package it.csi.util.beanlocatorfactory;

import it.csi.util.performance.StopWatch;

import org.springframework.context.ApplicationContext;

/**
 * Service Locator Spring
 * 
 */
public class ServiceBeanLocator {
	/**
	 * Read again from SpringApplicationContextManager at each lookup, so a context that Spring
	 * sets after this class has loaded is still found.
	 */
	private static ApplicationContext context = null;
	
	private static StopWatch watcher = new StopWatch("ServiceBeanLocator");

	static {
		context = SpringApplicationContextManager.getApplicationContext();
	}

	public static Object getBeanByName(String beanName) {
		context = SpringApplicationContextManager.getApplicationContext();
		if (context != null) {
			Object result = null;
			watcher.start();
			
			try {
				result = context.getBean(beanName);
			} catch (Exception e) {
				
				watcher.start();
				watcher.stop();
				
				watcher.dumpElapsed("it.csi.util.beanlocatorfactory.ServiceBeanLocator",
						"getBeanByName()", 
						"Exception getting referenced bean. ", "Terminato");
				
				throw new ServiceBeanLocatorException(
						"Exception getting referenced bean. ", e);
			}
			
			
			watcher.stop();
			watcher.dumpElapsed("it.csi.util.beanlocatorfactory.ServiceBeanLocator",
					"getBeanByName()", 
					"Get Bean From Application Context", "Terminato");
			
			return result;
		} else {
			
			watcher.start();
			watcher.stop();
			
			watcher.dumpElapsed("it.csi.util.beanlocatorfactory.ServiceBeanLocator",
					"getBeanByName()", 
					"Spring Application Context is NULL: beans list not available", 
					"Terminato");
			
			// Reached while Spring has not set the context yet.
			throw new ServiceBeanLocatorException(
					"Spring Application Context is NULL: beans list not available");
		}
	}

}
