/*
 * Request listener whose before hook calls FreeMarkerUtil.reset for each request event and whose
 * after hook does nothing.
 */
package com.renletro.framework.core;

import com.renletro.framework.freemarker.FreeMarkerUtil;

import javax.servlet.ServletException;

/**
 * 默认的web请求监听
 * 
 */

public class DefaultRequestListener implements ICoreRequestListener{

	@Override
	public void before(RequestEvent evt) throws ServletException {
		FreeMarkerUtil.reset();
	}

	@Override
	public void after(RequestEvent evt) throws ServletException {
		
	}

}
