package com.renletro.framework.module.dispatch.http;

import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.module.dispatch.IDispatchFeature;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
