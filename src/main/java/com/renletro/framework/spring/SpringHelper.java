package com.renletro.framework.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 用来辅助spring的操作
 * 
 */
public class SpringHelper {
	private static ApplicationContext context = null;

	public static synchronized ApplicationContext getApplicationContext() {
		// Built on first use from every app-*.xml under spring/ on the classpath, then reused.
		if (context == null) {
			context = new ClassPathXmlApplicationContext(
					"spring/**/app-*.xml");
		}
		return context;
	}

}
