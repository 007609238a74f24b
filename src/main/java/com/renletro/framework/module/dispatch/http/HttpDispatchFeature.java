package com.renletro.framework.module.dispatch.http;

import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.module.dispatch.IDispatchFeature;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Http特定特性
 */
public class HttpDispatchFeature implements IDispatchFeature {
	private RequestWrapper request;
	private HttpServletResponse response;

	HttpDispatchFeature(HttpServletRequest request, HttpServletResponse response) {
		// An existing RequestWrapper is kept as is, so parameters the caller sets on it later are
		// seen through getRequest.
		this.request = (request instanceof RequestWrapper ? (RequestWrapper)request : new RequestWrapper(request, true));
		this.response = response;
	}

	public void writeText(String str) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().println(str);
	}

	public RequestWrapper getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * 将请求交给指定的资源。A page's dispatch tag hands in its own response wrapper to render the
	 * resource in the page, so there the resource is included. A request of its own is forwarded.
	 */
	public void dispatch(RequestDispatcher dispatcher, HttpServletRequest request) throws ServletException, IOException {
		if (response instanceof HttpServletResponseWrapper) {
			dispatcher.include(request, response);
		} else {
			dispatcher.forward(request, response);
		}
	}
	
	/**
	 * 禁用缓存
	 */
	public void disableCache() {
		// setHeader replaces any earlier Cache-Control, then the two adds append, giving three
		// values.
		response.setHeader("Cache-Control", "no-cache");
		response.addHeader("Cache-Control", "no-store");
		response.addHeader("Cache-Control", "must-revalidate");
	}
}
