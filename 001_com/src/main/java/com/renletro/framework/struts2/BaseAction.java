/*
 * Base class for Struts2 actions that lets a request pick which public method runs, and turns that
 * method's return value into either a result name or a JSON result. Struts injects the request and
 * response through the two setters before execute runs. execute uses a preset _result if there is
 * one, otherwise defaultAction when no method is given, otherwise the named method looked up by
 * reflection. A String return is used as the result name; any other non-null object is stored as
 * the request attribute "_json" and "_jsonResult" is returned. Throwables are passed to
 * ExceptionHandlerHelper with an error template.
 */
package com.renletro.framework.struts2;

import com.opensymphony.xwork2.ActionSupport;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.ExceptionHandlerHelper;
import com.renletro.framework.freemarker.RequestFreemarkerWrapper;
import com.renletro.framework.freemarker.SessionFreemarkerWrapper;
import com.renletro.utils.PageInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;

@SuppressWarnings("serial")
public abstract class BaseAction extends ActionSupport implements ServletRequestAware, ServletResponseAware {

	protected RequestWrapper request;
	protected HttpServletResponse response;
	protected Log log = LogFactory.getLog(getClass());

	private String method;
	/**
	 * When non-empty, this is returned as the result name and no action method is called.
	 */
	private String _result;

	/**
	 * Session对象处理封装
	 */
	private SessionFreemarkerWrapper sessionWrapper;
	/**
	 * Request对象封装
	 */
	private RequestFreemarkerWrapper requestWrapper;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String get_result() {
		return _result;
	}

	public void set_result(String _result) {
		this._result = _result;
	}

	public String execute() throws Exception {
		Object temp = null;

		try {
			if (!StringUtil.isNull(_result)) {
				temp = _result;

			} else if (StringUtil.isNull(getMethod())) {
				temp = defaultAction();

			} else {
				temp = dispatchMethod();
			}

			// Returning null tells Struts2 to render no result.
			if (temp == null) {
				return null;

			} else if (temp instanceof String) {
				return (String) temp;

			} else if (temp instanceof JsonObject) {
				request.setAttribute("_json", temp);
				return "_jsonResult";

			} else {
				// Plain return values are wrapped in a JsonObject with a code-0 "success" header,
				// so a method returning a List still produces a JSON body.
				request.setAttribute("_json", new JsonObject(new Header(0, "success", false), temp));
				return "_jsonResult";
			}

		} catch (Throwable e) {

			Map<String, String> p = new HashMap<String, String>();
			p.put("error-output", "template/framework/T_Error_Handle.ftl");
			// If the helper does not handle the error, checked Exceptions are rethrown unchanged
			// and other Throwables, such as Errors, are wrapped in an Exception to fit the throws
			// clause.
			if (!ExceptionHandlerHelper.handleException("ftl", e, request, response, p)) {
				if (e instanceof Exception) {
					throw (Exception) e;
				}
				throw new Exception(e);
			}
			return null;
		}
	}

	private Object dispatchMethod() throws Throwable {
		Method methodF = null;
		try {
			// getMethod finds only public no-argument methods, including inherited ones. When none
			// matches, the name itself becomes the result name: method=list with no list() returns
			// "list".
			methodF = this.getClass().getMethod(method);
		} catch (NoSuchMethodException e) {
			return this.method;
		}
		// Rejects BaseAction's own methods, methods declared outside the action hierarchy such as
		// Object's, and execute, which would recurse.
		if (!isActionMethod(methodF)) {
			return this.method;
		}
		try {
			Object returnObj = methodF.invoke(this);
			return returnObj;
		} catch (IllegalAccessException iae) {
			throw iae;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (InvocationTargetException ite) {
			// Unwraps the invoked method's own exception so that execute's handler sees the real
			// cause.
			throw ite.getCause();
		} catch (Exception ex) {
			throw ex;
		}
	}

	private boolean isActionMethod(Method m) {
		Class<?> declaring = m.getDeclaringClass();
		return declaring != BaseAction.class && BaseAction.class.isAssignableFrom(declaring)
				&& !"execute".equals(m.getName());
	}

	/**
	 * 默认执行方法
	 */
	protected abstract Object defaultAction() throws Exception;

	/**
	 * 获取页面分页信息
	 */
	protected PageInfo getPageInfo() {
		PageInfo pageInfo = new PageInfo();
		pageInfo.getInfoFromRequest(request);
		return pageInfo;
	}

	public final void setServletRequest(HttpServletRequest request) {
		this.request = new RequestWrapper(request, false);
	}

	public final void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * 获取Session对象封装
	 */
	public final SessionFreemarkerWrapper get_session() {
		// Built on the first call and cached after that. The request must already be injected, or
		// this throws NullPointerException.
		if (sessionWrapper == null) {
			sessionWrapper = new SessionFreemarkerWrapper(request.getSession());
		}
		return sessionWrapper;
	}

	/**
	 * 获取Request对象封装
	 */
	public final RequestFreemarkerWrapper get_request() {
		if (requestWrapper == null) {
			requestWrapper = new RequestFreemarkerWrapper(request);
		}
		return requestWrapper;
	}

	protected JsonObject success(String message) {
		return new JsonObject(new Header(0, message), message);
	}

	protected JsonObject failed(int code, String message, String detail) {
		// A null detail falls back to the message as the body.
		return new JsonObject(new Header(code, message), detail == null ? message : detail);
	}

}
