/*
 * Base for Struts2 actions that routes a request to a public no-argument method named by the
 * method parameter and turns its return value into a result. Struts injects the wrapped request
 * and the response through the Aware setters. execute picks _result, defaultAction or
 * dispatchMethod, then maps a String to a result name, null to no result, and any other object to
 * the _jsonResult view with the value under the _json request attribute. Errors go to
 * ExceptionHandlerHelper with a framework error template.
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

/**
 * 所有Action类的父类,主要功能有:<br>
 * 1. 注入HttpServletRequest和HttpServletResponse变量<br>
 * 2. 按method参数调用对应的方法<br>
 * 3. 统一处理方法抛出的异常<br>
 * 4. 包装返回类型为JsonObject对象<br>
 */
public abstract class BaseAction extends ActionSupport implements
		ServletRequestAware, ServletResponseAware {

	/** 子类的日志记录对象 */
	protected Log log = LogFactory.getLog(getClass());

	/** 当前操作请求,包装类 */
	protected RequestWrapper request;

	/** 当前操作响应类 */
	protected HttpServletResponse response;

	/**
	 * 请用method指定操作
	 */
	private String method;

	/**
	 * 当前请求的视图的名称,如果为空,则使用当前方法的运行结果
	 */
	private String _result;
	
	private SessionFreemarkerWrapper sessionWrapper;
	
	private RequestFreemarkerWrapper requestWrapper;

	/** 请用method指定操作 */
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

	/**
	 * struts2的标准调用方法入口
	 * 
	 */
	public String execute() throws Exception {
		Object temp = null;
		try {
			// 允许子类指定Action执行后返回的结果(Result).
			if (!StringUtil.isNull(_result)) {
				temp = _result;
			}
			// 如果method参数中没有指定操作,则转向defaultAction方法的执行
			else if (StringUtil.isNull(getMethod())) {
				temp = defaultAction();
			} else {
				temp = dispatchMethod();
			}
			// A null return means the method wrote the response itself, so Struts renders no view.
			if (temp == null) {// 直接处理,没有返回值
				return null;
			}
			if (temp instanceof String) {
				return (String) temp;
			} else {
				// A JsonObject is passed through unchanged; anything else, e.g. a returned List,
				// is wrapped with Header(0, "success", false) before going to _jsonResult.
				if (temp instanceof JsonObject) {
					request.setAttribute("_json", temp);
					return "_jsonResult";
				} else {
					//如果Action的result是其余类型,则转换为json对象,统一为异步请求的返回类型
					request.setAttribute("_json", new JsonObject(new Header(
							0, "success", false), temp));
					return "_jsonResult";
				}
			}
		} catch (Throwable e) {
			// The error-output entry points the ftl handler at the framework error template; if
			// the handler reports the error as unhandled it is rethrown, with a non-Exception
			// Throwable wrapped so execute can declare only Exception.
			Map<String, String> p = new HashMap<String, String>();
			p.put("error-output", "template/framework/T_Error_Handle.ftl");
			if (!ExceptionHandlerHelper.handleException(
					"ftl", e, request, response, p)) {
				throw (e instanceof Exception) ? ((Exception) e)
						: new Exception(e);
			} else {
				return null;
			}
		}
	}

	/**
	 * 直接调用Action类中的Method
	 */
	private Object dispatchMethod() throws Throwable {
		Method methodF = null;
		try {
			// getMethod finds only public methods without parameters, inherited ones included;
			// method=edit with no edit() method makes edit the result name.
			methodF = this.getClass().getMethod(method);
		} catch (NoSuchMethodException e) {
			// 告诉系统直接走result
			return method;
		}
		if (!isActionMethod(methodF)) {
			// 非Action子类中声明的方法,同样直接走result
			return method;
		}
		try {
			Object returnObj = methodF.invoke(this);
			return returnObj;
		} catch (IllegalAccessException iae) {
			throw iae;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (InvocationTargetException ite) {
			// Unwrapping the cause lets the handler in execute see the exception the action method
			// threw instead of the reflection wrapper.
			throw ite.getCause();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 只允许调用在BaseAction子类中声明的方法
	 */
	private static boolean isActionMethod(Method m) {
		Class<?> declaring = m.getDeclaringClass();
		// execute or getMethod declared in this class, or toString from Object, fail this test; a
		// list() declared in a subclass passes.
		return declaring != BaseAction.class
				&& BaseAction.class.isAssignableFrom(declaring);
	}

	/**
	 * 如果method指定为空，则使用本方法作为请求的内容
	 */
	protected abstract Object defaultAction() throws Exception;

	/**
	 * 获取页面分页对象
	 */
	protected PageInfo getPageInfo() {
		// Fills a new PageInfo from the current request on every call.
		PageInfo pageInfo = new PageInfo();
		pageInfo.getInfoFromRequest(request);
		return pageInfo;
	}

	public final void setServletRequest(HttpServletRequest request) {
		// The request field must be set before get_session or get_request is used, since both wrap
		// it.
		this.request = new RequestWrapper(request, false);
	}

	public final void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}
	
	public final SessionFreemarkerWrapper get_session() {
		// Both wrappers are built on first access and cached for the life of this action instance.
		if(sessionWrapper == null){
			sessionWrapper = new SessionFreemarkerWrapper(request.getSession());
		}
		return sessionWrapper;
	}
	
	public final RequestFreemarkerWrapper get_request() {
		if(requestWrapper == null){
			requestWrapper = new RequestFreemarkerWrapper(request);
		}
		return requestWrapper;
	}
}
