/*
 * Before each request, builds a breadcrumb for URIs that FunctionHelper recognises as function
 * URIs and stores it in the session under "_Sunrise_Nav_Path". The path logic matches
 * SecurityFilter's, except that the current function is set only when one is found.
 */
package com.renletro.service.security;

import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.core.ICoreRequestListener;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.RequestEvent;
import com.renletro.service.security.entity.SysPFunction;
import com.renletro.service.security.entity.SysPMenu;
import com.renletro.service.security.entity.SysPModule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class NavPathRequestListener implements ICoreRequestListener {

	@Override
	public void before(RequestEvent evt) throws ServletException {
		HttpServletRequest request = evt.getRequest();
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		// Strips the context path, then the leading slash, giving the same relative form
		// FunctionHelper uses in SecurityFilter.
		int index = uri.indexOf(contextPath);
		if (index != -1) {
			uri = uri.substring(contextPath.length());
		}
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		// Other URIs return early, leaving the session's previous breadcrumb in place.
		if(!FunctionHelper.isFuncUri(uri)){
			return;
		}
		Map<String, Set<String>> params = null;
		// Reuses the wrapper's parameter map when the request is already wrapped, instead of
		// wrapping again.
		if (request instanceof RequestWrapper) {
			params = ((RequestWrapper) request).getParameterSetMap();
		} else {
			params = new RequestWrapper(request, false).getParameterSetMap();
		}
		try {
			String navPath = getNavPath(uri, params);
			request.getSession().setAttribute("_Sunrise_Nav_Path", navPath);
		} catch (Exception ex) {
			// Errors are logged and the request goes on without a new breadcrumb.
			Log.error("设置导航路径失败", ex);
		}
	}

	@Override
	public void after(RequestEvent evt) throws ServletException {

	}

	private String getNavPath(String uri, Map<String, Set<String>> params) throws Exception {
		SysPFunction func = FunctionHelper.getFunction(uri, params);
		String path = "未配置";
		if (func != null) {
			FunctionHelper.setCurrentFunc(func);
			List<SysPMenu> menuList = FunctionHelper.getMenuByFunc(func.getId());
			// E.g. module "Admin" above "Security", holding function "Roles", gives
			// "Admin>Security>Roles".
			if (menuList == null || menuList.size() == 0) {
				path = func.getName();
				SysPModule module = FunctionHelper.getModuleInfo(func.getModule_id());
				while (module != null) {
					path = module.getName() + ">" + path;
					module = FunctionHelper.getModuleInfo(module.getParent_id());
				}
				return path;
			} else {
				// When several menus point at the function, only the first in the list shapes the
				// path.
				SysPMenu menu = menuList.get(0);
				path = menu.getName();
				menu = FunctionHelper.getMenuInfo(menu.getParent_id());
				while (menu != null) {
					path = menu.getName() + ">" + path;
					menu = FunctionHelper.getMenuInfo(menu.getParent_id());
				}
				return path;
			}
		} else {
			return path;
		}
	}

}
