/*
 * Holds one application name string behind a plain getter and setter pair.
 */
package org.ralberex.auth;

public class GeliAuthFacade {

	private String application;

	/**
	 * 应用名称，由Spring配置给出
	 */
	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
