/*
 * Gives code that Spring does not create a static way to reach the context's beans and the
 * repositorylocation.path property; Spring fills both when it creates this component.
 */
package com.galbelia.core.aiv;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class GetBean implements ApplicationContextAware {

	public static String REPOSITORYLOCATION_PATH;
	private static ApplicationContext context;

	@Value("${repositorylocation.path}")
	public void setRepositoryLocationPath(String repositoryLocationPath) {
		GetBean.REPOSITORYLOCATION_PATH = repositoryLocationPath;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		GetBean.context = applicationContext;
	}

	/**
	 * Works only after Spring has called setApplicationContext; before that the context is null
	 * and this throws NullPointerException.
	 */
	public static <T> T getBean(Class<T> beanClass) {
		return context.getBean(beanClass);
	}
}
