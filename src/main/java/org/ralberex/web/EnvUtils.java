/*
 * Builds an Env for the request bound to the current thread.
 */
package org.ralberex.web;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class EnvUtils {

	/**
	 * DispatcherServlet在本线程处理的请求的环境
	 */
	public static Env getEnv() {
		// currentRequestAttributes throws IllegalStateException when no request is bound to this
		// thread.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
		return new Env(attributes.getRequest(), attributes.getResponse());
	}
}
