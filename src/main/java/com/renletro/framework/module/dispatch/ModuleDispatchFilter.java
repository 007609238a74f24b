/*
 * Routes each request by its context-relative URI and query string. Module URLs go to the module
 * found by the module manager, through a new HttpDispatch that wraps the request and response.
 * Other URLs continue down the filter chain, unless they point inside the module runtime
 * directory, which gets a 404. A ModuleException from lookup or dispatch is handed to that
 * dispatch's exceptionThrown.
 */
package com.renletro.framework.module.dispatch;

import com.renletro.framework.core.Constants;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.http.HttpDispatch;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 模块资源转发过滤器
 */
public class ModuleDispatchFilter implements Filter {
	/**
	 * Set in init, so init must run before doFilter uses it for module lookup.
	 */
	private ModuleManager manager = null;

	public void init(FilterConfig filterConfig) throws ServletException {
		manager = ModuleManager.instance();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String contextPath = request.getContextPath();
		// For context "/app" and request URI "/app/a/b", uri becomes "/a/b". With query "x=1" it
		// becomes "/a/b?x=1", so ModuleURL sees the full request target.
		String uri = request.getRequestURI().substring(contextPath.length());
		String qryStr = request.getQueryString();
		uri = uri.concat(qryStr != null && !qryStr.isEmpty() ? "?" + qryStr : "");
		ModuleURL url = new ModuleURL(uri);
		if (!url.isModuleUrl()) {
			// 屏蔽对模块库的访问
			String moduleDir = ModuleManager.instance().getRuntimeDir().getAbsolutePath().replace(Constants.getWebRoot(), "").trim();
			// The runtime directory with the web root text removed. If it lacks a leading slash
			// one is added, then a trailing slash, so for example "modules" ends as "/modules/".
			moduleDir = moduleDir.charAt(0) != '/' ? ("/" + moduleDir) : moduleDir;// 处理可能的linux下绝对路径
			moduleDir = moduleDir + "/";
			String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
			// Both the raw URI and the servlet path plus path info are checked, so either form of
			// a path under the runtime directory is refused.
			if (uri.startsWith(moduleDir) || path.startsWith(moduleDir)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			chain.doFilter(req, res);
			return;
		}
		HttpDispatch dispatch = new HttpDispatch(request, response);
		try {
			Module module = manager.getModule(url.getModulePath());
			module.dispatchResource(url, dispatch);
		} catch (ModuleException me) {
			dispatch.exceptionThrown(me);
		}
	}

	@Override
	public void destroy() {
		
	}
}
