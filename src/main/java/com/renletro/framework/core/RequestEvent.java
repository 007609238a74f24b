/*
 * Pairs a request with its response. There are no setters, so both references are fixed at
 * construction, and they may be null if passed in that way.
 */
package com.renletro.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * web请求事件,由CoreFilter在每次请求前后传给ICoreRequestListener
 *
 */
public class RequestEvent {

	/** 当前请求 */
	private HttpServletRequest request;

	/** 当前响应 */
	private HttpServletResponse response;

	public RequestEvent(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
}
