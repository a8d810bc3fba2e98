/*
 * Unchecked exception that ServiceBeanLocator throws when the Spring context is missing or getBean
 * fails.
 */
package it.csi.util.beanlocatorfactory;

public class ServiceBeanLocatorException extends RuntimeException {

	public ServiceBeanLocatorException(String msg, Throwable t) {
		super(msg, t);
	}

	public ServiceBeanLocatorException(String msg) {
		super(msg);
	}
}
