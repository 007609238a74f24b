/*
 * Adapts one servlet request/response pair to IDispatch, holding a single HttpDispatchFeature
 * through which modules reach the request and response. On a module failure it logs the error and
 * maps the exception to an HTTP status. It then either writes a small JSON error reply or sets the
 * status and forwards to a configured error or login target, which may itself be a module URL. A
 * failure while reporting ends in a plain 500.
 */
package com.renletro.framework.module.dispatch.http;

import com.renletro.foundation.utils.IniConfig;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.core.Constants;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.ModuleSecurityException;
import com.renletro.framework.module.ResourceNotFoundException;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.dispatch.IDispatchFeature;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpDispatch
 */
public class HttpDispatch implements IDispatch {
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Built once in the constructor; getFeatures and getFeature both hand out this same object.
	 */
	private HttpDispatchFeature feature;
	
	public HttpDispatch(HttpServletRequest request, HttpServletResponse response) {
		feature = new HttpDispatchFeature(request, response);
	}

	public IDispatchFeature[] getFeatures() {
		return new IDispatchFeature[] {feature};
	}

	@Override
	public IDispatchFeature getFeature(String clsName) {
		return feature;
	}

	@Override
	public void exceptionThrown(ModuleException me) {
		log.error("转发资源失败：" + me.getCode(), me);
		try {
			int status;
			// Exception types are tested before the code, so a ModuleSecurityException gives 403
			// and a ResourceNotFoundException gives 404 whatever their codes. Only "M-10001", in
			// any case, gives 401; everything else gives 500.
			if(me instanceof ModuleSecurityException) {
				status = HttpServletResponse.SC_FORBIDDEN;
			} else if(me instanceof ResourceNotFoundException) {
				status = HttpServletResponse.SC_NOT_FOUND;
			} else if("M-10001".equalsIgnoreCase(me.getCode())) {
				status = HttpServletResponse.SC_UNAUTHORIZED;
			} else {
				status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
			// A __resultType parameter equal to "json" in any case selects JSON. For example, a
			// 404 with message "x" writes {"header":{"code":"404","message": "x"},"body": ""}, and
			// a null message uses the built-in fallback text.
			if("json".equalsIgnoreCase(feature.getRequest().getParameter("__resultType"))) {
				HttpServletResponse response = feature.getResponse();
				HttpServletRequest request = feature.getRequest();
				// Clears output buffered before the failure, so the JSON is the whole body.
				response.reset();
				response.setCharacterEncoding(Constants.getEncoding());
				response.setContentType("text/plain");
				StringBuilder sb = new StringBuilder();
				sb.append("{\"header\":{\"code\":\"").append(status).append("\",\"message\": \"");
				sb.append(StringUtil.escape(me.getMessage() == null ? "请求处理失败，请稍后重试" : me.getMessage())).append("\"},\"body\": \"");
				sb.append("\"}");
				response.getWriter().write(sb.toString());
				return;
			}
			// The target path is read from the "dispatch" section under a key per status, with the
			// built-in path given as the third argument.
			IniConfig config = ModuleManager.instance().getConfig();
			String urlStr = null;
			switch(status) {
			case HttpServletResponse.SC_UNAUTHORIZED:
				urlStr = config.get("dispatch", "login", "/");
				break;
			case HttpServletResponse.SC_FORBIDDEN:
				urlStr = config.get("dispatch", "error.403", "/pages/framework/403.jsp");
				break;
			case HttpServletResponse.SC_NOT_FOUND:
				urlStr = config.get("dispatch", "error.404", "/pages/framework/404.jsp");
				break;
			default:
				urlStr = config.get("dispatch", "error.500", "/pages/framework/500.jsp");
				break;
			}
			// Stored under the standard JSP error attribute so an error page can read the
			// exception.
			feature.getRequest().setAttribute("javax.servlet.jsp.jspException", me);
			feature.getResponse().setStatus(status);
			ModuleURL url = new ModuleURL(urlStr);
			if(url.isModuleUrl()){
				// The error page is dispatched with this same object. A ModuleException raised
				// there is caught below and ends in a plain 500.
				ModuleManager.instance().getModule(url.getModulePath()).dispatchResource(url,this);
			} else {
				feature.getRequest().getRequestDispatcher(url.getUrl()).forward(feature.getRequest(), feature.getResponse());
			}
		} catch (IOException e) {
			log.error("", e);
			// sendError needs an uncommitted response, so it is only tried when nothing has been
			// sent yet.
			if(!feature.getResponse().isCommitted()) {
				try {
					feature.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "内部错误");
				} catch (IOException ex) {
				}
			}
		} catch (ServletException se) {
			log.error("", se);
			try {
				feature.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "内部错误");
			} catch (IOException e) {
			}
		} catch (ModuleException mex) {
			log.error("", mex);
			try {
				feature.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "内部错误");
			} catch (IOException e) {
			}
		}
	}
	
}
