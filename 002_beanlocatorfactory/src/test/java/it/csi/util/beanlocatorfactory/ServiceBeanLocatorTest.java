/*
 * Checks that ServiceBeanLocator fails with a fixed message while the context held by
 * SpringApplicationContextManager is null. Once beans.xml is loaded, the locator returns the
 * "greeting" bean and wraps an unknown name in ServiceBeanLocatorException.
 */
package it.csi.util.beanlocatorfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceBeanLocatorTest {

	@Test
	public void looksUpBeansOfTheSpringContext() {
		// a lookup made before Spring has set the context does not keep it null for good
		new SpringApplicationContextManager().setApplicationContext(null);
		try {
			ServiceBeanLocator.getBeanByName("greeting");
			fail("no context");
		} catch (ServiceBeanLocatorException e) {
			assertEquals("Spring Application Context is NULL: beans list not available", e.getMessage());
		}
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("beans.xml");
		try {
			assertEquals("hello", ServiceBeanLocator.getBeanByName("greeting"));
			try {
				ServiceBeanLocator.getBeanByName("missing");
				fail("unknown bean");
			} catch (ServiceBeanLocatorException e) {
				assertEquals("Exception getting referenced bean. ", e.getMessage());
			}
		} finally {
			// Closing in finally ends the context even when an assertion fails.
			context.close();
		}
	}
}
