/*
 * A servlet filter strips the context path and a leading slash from each request URI, then stores
 * a breadcrumb for that URI in the session. Excluded paths then go down the chain. Requests with
 * no login user are forwarded to a login page, chosen as mobile or desktop by the User-Agent.
 * Requests the user may not access are forwarded to a 403 page, and all others continue down the
 * chain. init must run first, because it fills excludeUrls, may replace loginPage and caches the
 * contextPath that doFilter strips.
 */
package com.renletro.service.security;

import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.service.security.entity.SysPFunction;
import com.renletro.service.security.entity.SysPMenu;
import com.renletro.service.security.entity.SysPModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * 内部系统登录处理控制器
 */
public class SecurityFilter implements Filter
{
	protected FilterConfig filterConfig;

	/**
	 * Desktop login page; init replaces it when the "login-page" init parameter is not empty.
	 */
	private String loginPage = "/pages/login.jsp";
	
	/**
	 * Reassigned on each request without a login from the "mobile-login-page" framework parameter,
	 * which falls back to this same path.
	 */
	private String loginPage4Mobile = "/pages/mobileLogin.jsp";
	
	/**
	 * Trimmed entries of the comma-separated "excludes" init parameter, matched as path suffixes
	 * by isExclude.
	 */
	private List<String> excludeUrls = new ArrayList<String>();
	
	private Log log = LogFactory.getLog(SecurityFilter.class);
	
	/**
	 * Cached in init and null until then, so doFilter depends on init having run.
	 */
	private String contextPath = null;
	
	public void init(FilterConfig config) throws ServletException 
	{
		log.info("初始化安全控制器");
		filterConfig = config;
		
		// For example, "/login.do, /static/a.js" yields the two entries "/login.do" and
		// "/static/a.js".
		String excludes = config.getInitParameter("excludes");

		if(!StringUtil.isNull(excludes))
		{
			String[] exs = excludes.split(",");
			for (int i = 0; i < exs.length; i++)
			{
				excludeUrls.add(exs[i].trim());
			}
		}
		
		String tmp = config.getInitParameter("login-page");
		if(!StringUtil.isNull(tmp))
		{
			loginPage = tmp;
		}
		
		contextPath = config.getServletContext().getContextPath();
	}

	@SuppressWarnings("unchecked")
    public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws ServletException, IOException
	{
		// The wrapper, not the raw request, goes down the chain, and its parameter sets feed both
		// the breadcrumb and the permission check.
		RequestWrapper hreq = new RequestWrapper((HttpServletRequest) req,false);

		HttpSession session = hreq.getSession();

		String uri = hreq.getRequestURI();

		// Example: with context path "/app", "/app/sys/user.do" becomes "/sys/user.do" here and
		// "sys/user.do" after the slash is cut.
		int index = uri.indexOf(contextPath);
		if (index != -1)
		{
			uri = uri.substring(contextPath.length());
		}
		
		if (uri.startsWith("/"))
			uri = uri.substring(1);
		
		// Read before the exclude check but used only for paths that are not excluded; null means
		// no one is logged in.
		LoginUser userInfo = LoginUserSession.getLoginUserInfo();
		
		Map<String, Set<String>> params = hreq.getParameterSetMap();
		
		try
		{
			// Runs for every request, excluded or not, and a failure is only printed, leaving the
			// previous "_Sunrise_Nav_Path" value in the session.
			String navPath = getNavPath(uri, params);
			session.setAttribute("_Sunrise_Nav_Path", navPath);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		// Excluded paths are passed on before the login check, so they are reachable without a
		// logged-in user. The chain's own errors go on to the container.
		if (isExclude(hreq))
		{
			chain.doFilter(hreq, res);
			return;
		}

		try
		{
			if (userInfo == null)
			{
				log.debug("当前用户未登录，转入到登录页面");
				
				String userAgent = ((HttpServletRequest)req).getHeader("User-Agent");
				
				// Each index stays -1 when the header is absent, which selects the desktop login
				// page.
				int isAndroid = -1;
				int isWindowPhone = -1;
				int isIphone = -1;
				
				if (userAgent != null && userAgent.trim() != "")
				{
					isAndroid = userAgent.indexOf("Android");
					isWindowPhone = userAgent.indexOf("Windows Phone");
					isIphone = userAgent.indexOf("iPhone");
				}

				log.debug(userAgent);
				
				loginPage4Mobile = FrameworkConfig.getInstance().getParam("mobile-login-page", "/pages/mobileLogin.jsp");

				if(isAndroid > 0 || isWindowPhone > 0 || isIphone > 0)
				{
					req.getRequestDispatcher(loginPage4Mobile).forward(req, res);
				}
				else
				{
					req.getRequestDispatcher(loginPage).forward(req, res);
				}
				
				return;
			}

			// Receives the stripped uri, so permissions are keyed by paths without the context
			// path or leading slash.
			if (!FunctionHelper.checkPermission(userInfo.getId(), userInfo.isSuperAdmin(), uri,params))
			{
				req.getRequestDispatcher("/pages/framework/403.jsp").forward(
						req, res);
				return;
			}
		}
		catch (IOException e)
		{
			// IOException and ServletException are rethrown unchanged, so only other exception
			// types get wrapped below.
			throw e;
		}
		catch (ServletException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// An exception of the checks goes to the container, without calling the chain.
			throw new ServletException(e);
		}
		chain.doFilter(hreq, res);
	}

	public void setFilterConfig(FilterConfig filterConfig)
	{
		this.filterConfig = filterConfig;
	}

	public void destroy()
	{
		filterConfig = null;
	}

	protected boolean isExclude(HttpServletRequest request)
	{
		// Matches against servlet path plus path info, not the stripped uri used for the
		// breadcrumb and permissions.
		String uri = request.getServletPath();
		String pathInfo = request.getPathInfo();
		if (pathInfo != null)
		{
			uri = uri + pathInfo;
		}
		
		Iterator iterator = excludeUrls.iterator();
		while (iterator.hasNext())
		{
			String url = (String) iterator.next();
			
			// 含有?号的URL不参与排除匹配
			int idx = url.indexOf("?");
			
			// Example: servlet path "/pages" with path info "/a/login.jsp" (12 chars) does not
			// match entry "login.jsp" (9 chars), but it matches "/pages/a/login.jsp" (18 chars).
			// When path info is null, any non-empty suffix matches. An empty entry never matches.
			if ((idx == -1) && uri.endsWith(url) && url.length() > (pathInfo == null ? 0 : pathInfo.length()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 求得当前菜单的路径名称
	 */
	private String getNavPath(String uri,Map<String,Set<String>> params) throws Exception
	{
		// The matched function, null included, is handed to FunctionHelper.setCurrentFunc before
		// the name is built.
		SysPFunction func = FunctionHelper.getFunction(uri,params);

		FunctionHelper.setCurrentFunc(func);

		// Returned as is when no function matches the uri.
		String path = "未配置";
		
		if (func != null)
		{
			// 没有配置菜单，取功能的名称
			List<SysPMenu> menuList = FunctionHelper.getMenuByFunc(func
					.getId());
			// Example: function "Edit" in module "Users", whose parent is "System", gives
			// "System>Users>Edit". The walk stops when getModuleInfo returns null.
			if (menuList == null || menuList.size() == 0)
			{
				path = func.getName();

				SysPModule module = FunctionHelper.getModuleInfo(func
						.getModule_id());
				while (module != null)
				{
					path = module.getName() + ">" + path;

					module = FunctionHelper.getModuleInfo(module.getParent_id());
				}
			}
			else
			{
				// Only the first menu linked to the function is used, and its parent menus are
				// prefixed the same way as modules.
				SysPMenu menu = menuList.get(0);
				
				path = menu.getName();
				
				menu = FunctionHelper.getMenuInfo(menu.getParent_id());
				
				while (menu != null)
				{
					path = menu.getName() + ">" + path;

					menu = FunctionHelper.getMenuInfo(menu.getParent_id());
				}
			}
		}
		
		return path;
	}
}
