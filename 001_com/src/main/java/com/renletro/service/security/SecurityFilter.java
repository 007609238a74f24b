/*
 * Servlet filter that guards each request. It strips the context path to get a relative URI and
 * stores a navigation breadcrumb in the session for every request. Configured excluded paths then
 * pass straight through, and users who are not logged in are forwarded to a desktop or mobile
 * login page, themed when a ThemeFilter instance exists. For logged-in users, FunctionHelper
 * checks the URI with its parameters, and a denial forwards to a 403 page. init must run before
 * doFilter because it fills the exclude list, login page and context path.
 */
package com.renletro.service.security;

import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.theme.ThemeFilter;
import com.renletro.service.security.entity.SysPFunction;
import com.renletro.service.security.entity.SysPMenu;
import com.renletro.service.security.entity.SysPModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityFilter implements Filter {

	protected FilterConfig filterConfig;

	/**
	 * Default; replaced by the "login-page" init parameter when that is set.
	 */
	private String loginPage = "/pages/login.jsp";

	/**
	 * Overwritten from the framework's "mobile-login-page" parameter on every request from a user
	 * who is not logged in.
	 */
	private String loginPage4Mobile="/pages/mobileLogin.jsp";

	/**
	 * Filled from the comma-separated "excludes" init parameter, each entry trimmed.
	 */
	private List<String> excludeUrls = new ArrayList<String>();

	private Log log = LogFactory.getLog(SecurityFilter.class);

	private String contextPath = null;

	public SecurityFilter() {
	}

	public void init(FilterConfig config) throws ServletException {
		log.info("初始化安全控制器");
		this.filterConfig = config;
		String excludes = config.getInitParameter("excludes");
		if (!StringUtil.isNull(excludes)) {
			// E.g. "/login.do, /static" gives the entries "/login.do" and "/static".
			String[] exs = excludes.split(",");
			for (int i = 0; i < exs.length; i++) {
				excludeUrls.add(exs[i].trim());
			}
		}
		String tmp = config.getInitParameter("login-page");
		if (!StringUtil.isNull(tmp)) {
			loginPage = tmp;
		}
		contextPath = config.getServletContext().getContextPath();
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException,
			IOException {
		RequestWrapper hreq = new RequestWrapper((HttpServletRequest) req, false);
		HttpSession session = hreq.getSession();
		String uri = hreq.getRequestURI();
		// With context path "/app", "/app/sys/user.do" becomes "/sys/user.do" and then
		// "sys/user.do"; a root context "" is found at 0 and removes nothing.
		int index = uri.indexOf(contextPath);
		if (index != -1) {
			uri = uri.substring(contextPath.length());
		}
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		LoginUser userInfo = LoginUserSession.getLoginUserInfo();
		Map<String, Set<String>> params = hreq.getParameterSetMap();
		// The breadcrumb is built even for excluded and anonymous requests; a failure is printed
		// and the request still goes on.
		try {
			String navPath = getNavPath(uri, params);
			session.setAttribute("_Sunrise_Nav_Path", navPath);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if (isExclude(hreq)) {
				chain.doFilter(hreq, res);
				return;
			}

			if (userInfo == null) {
				log.debug("当前用户未登录，转入到登录页面");

				String userAgent=((HttpServletRequest) req).getHeader("User-Agent");

				int isAndroid=-1,  isWindowPhone=-1,isIphone=-1;
				
				// The mobile choice rests on these three markers in the User-Agent header; with no
				// header all stay -1 and the desktop page is used.
				if(userAgent!=null&& userAgent.trim() != "" ){ 
					isAndroid = userAgent.indexOf("Android");  
				    isWindowPhone = userAgent.indexOf("Windows Phone");
				    isIphone=userAgent.indexOf("iPhone");  
				} 

				log.debug(userAgent);

				loginPage4Mobile = FrameworkConfig.getInstance().getParam("mobile-login-page",
						"/pages/mobileLogin.jsp");
				
				// A marker counts only when found after the header's first character, since
				// indexOf returns 0 for a match at the start.
				if (isAndroid > 0 || isWindowPhone>0 || isIphone>0) {
					// is phone
					String themeLoginPage = ThemeFilter.instance() == null ? loginPage4Mobile : ThemeFilter.instance()
							.getThemedUri(loginPage4Mobile, contextPath);
					// Falls back to the plain page when theming yields an empty path.
					req.getRequestDispatcher(StringUtil.isNull(themeLoginPage) ? loginPage4Mobile : themeLoginPage)
							.forward(hreq, res);
					return;
				} else {
					String themeLoginPage = ThemeFilter.instance() == null ? loginPage : ThemeFilter.instance()
							.getThemedUri(loginPage, contextPath);
					req.getRequestDispatcher(StringUtil.isNull(themeLoginPage) ? loginPage : themeLoginPage).forward(
							hreq, res);
					return;
				}
			}
			// Permission is decided on the relative URI plus the parameter sets, so the same path
			// can be allowed or denied depending on its parameters.
			if (FunctionHelper.checkPermission(userInfo.getId(), userInfo.isSuperAdmin(), uri, params)) {
				chain.doFilter(hreq, res);
			} else {
				//NO Permission
				req.getRequestDispatcher("/pages/framework/403.jsp").forward(req, res);
			}
		} catch (IOException ex) {
			throw ex;
		} catch (ServletException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
		this.filterConfig = null;
	}

	protected boolean isExclude(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		// Rebuilds the path with the context path, e.g. "/app" + "/login.do" + "" =
		// "/app/login.do".
		String uri = request.getContextPath() + request.getServletPath() + (pathInfo == null ? "" : pathInfo);
		for (String url : excludeUrls) {
			int idx = url.indexOf("?");
			// entries with a query part are not matched
			if (idx == -1) {
				// Suffix match, and the entry must be longer than the path info: entry "/login.do"
				// with null path info matches "/app/login.do" since 9 > 0; entries holding "?"
				// never match.
				if (uri.endsWith(url) && url.length() > (pathInfo == null ? 0 : pathInfo.length())) {
					return true;
				}
			}
		}
		return false;
	}

	private String getNavPath(String uri, Map<String, Set<String>> params) throws Exception {
		SysPFunction func = FunctionHelper.getFunction(uri, params);
		// The current function is set even when none was found, so a null replaces any earlier
		// value.
		FunctionHelper.setCurrentFunc(func);
		String path = "未配置";
		if (func != null) {
			List<SysPMenu> menuList = FunctionHelper.getMenuByFunc(func.getId());
			// With no menu pointing at the function, the path climbs the module chain; otherwise
			// it climbs the first menu's parents, e.g. "System" above "Users" gives
			// "System>Users".
			if (menuList == null || menuList.size() == 0) {
				path = func.getName();
				SysPModule module = FunctionHelper.getModuleInfo(func.getModule_id());
				while (module != null) {
					path = module.getName() + ">" + path;
					module = FunctionHelper.getModuleInfo(module.getParent_id());
				}
				return path;
			} else {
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
