/*
 * Wraps one request and response pair and reaches the web application context through the request,
 * giving per-request bean lookup, parameter reading and date formatting.
 */
package org.ralberex.web;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * 当前请求的环境
 */
public class Env {

	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public Env(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public ServletContext getServletContext() {
		return request.getServletContext();
	}

	public <T> T getBean(Class<T> type) {
		// RequestContextUtils uses the context the dispatcher stored on the request, and otherwise
		// the root context of the servlet context.
		return RequestContextUtils.getWebApplicationContext(request, getServletContext()).getBean(type);
	}

	public JdbcTemplate getJdbcTemplate() {
		return getBean(JdbcTemplate.class);
	}

	public String param(String name) {
		return request.getParameter(name);
	}

	public String formatDatetime(Date date) {
		// A fresh formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
		// shared; output looks like 2026-12-12 08:30:05.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
