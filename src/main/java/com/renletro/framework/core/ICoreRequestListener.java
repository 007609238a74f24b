/*
 * Before and after hooks, each given a RequestEvent, that may throw ServletException.
 */
package com.renletro.framework.core;

import javax.servlet.ServletException;

/**
 * 系统请求监听接口
 * 
 */

public interface ICoreRequestListener {
	public void before(RequestEvent evt)  throws ServletException;
	public void after(RequestEvent evt) throws ServletException ;
}
