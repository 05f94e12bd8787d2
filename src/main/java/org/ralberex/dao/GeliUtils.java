/*
 * Keeps the application context in a static field when the container hands it over, so static code
 * can fetch the single GeliDao or GeliOrm bean. getDao and getOrm fail until the context has been
 * set.
 */
package org.ralberex.dao;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 运行中的Spring容器里的GeliDao和GeliOrm
 */
public class GeliUtils implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static GeliDao getDao() {
		return context.getBean(GeliDao.class);
	}

	public static GeliOrm getOrm() {
		return context.getBean(GeliOrm.class);
	}
}
