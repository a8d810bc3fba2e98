package it.csi.util.beanlocatorfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceBeanLocatorTest {

	@Test
	public void looksUpBeansOfTheSpringContext() {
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
			context.close();
		}
	}
}
