/*
 * Serves browser-specific copies of static resources, chosen by the request's User-Agent header.
 * When the header names IE 6 to 9 or Firefox, the filter looks for the requested path under a
 * matching directory in the web root. If that file exists, the request is forwarded there.
 * Otherwise, or when no browser matches, the request continues down the chain.
 */
package com.renletro.framework.core;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.LogFactory;

public class BrowserFilter implements Filter {

	private org.apache.commons.logging.Log log = LogFactory.getLog(getClass());

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws ServletException, IOException {

		HttpServletRequest request = (HttpServletRequest) req;
		Enumeration e = request.getHeaderNames();
		String value = null;
    String contextPath = request.getContextPath();
    // Removes the context path; for example, "/app/js/a.js" under the context "/app" becomes
    // "/js/a.js".
    String uri = request.getRequestURI().substring(contextPath.length());
        
        String phyAddress = request.getSession().getServletContext().getRealPath("/");

		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// The comparison ignores case, so any capitalization of "user-agent" is read.
			if (name.equalsIgnoreCase("user-agent")) {
				value = request.getHeader(name);
				break;
			}
		}
		if (value != null) {
			// The checks run in order and the first substring found wins; for example,
			// "Mozilla/4.0 (compatible; MSIE 8.0; ...)" selects "ie8".
			if (value.indexOf("MSIE 9.0") != -1) {
          forward(uri, phyAddress, "ie9", req, resp);
      } else if (value.indexOf("MSIE 8.0") != -1) {
        forward(uri, phyAddress, "ie8", req, resp);
			} else if (value.indexOf("MSIE 7.0") != -1) {
          forward(uri, phyAddress, "ie7", req, resp);
      } else if (value.indexOf("MSIE 6.0") != -1) {
        forward(uri, phyAddress, "ie6", req, resp);
			} else if (value.indexOf("Firefox") != -1) {
          forward(uri, phyAddress, "firefox", req, resp);
      }

		}
    // The chain runs only if no forward has committed the response.
    if (!resp.isCommitted()) {
      chain.doFilter(req, resp);
    }
	}

	private void forward(String uri, String phyAddress, String sourceDir,
			ServletRequest req, ServletResponse resp) throws IOException,
			ServletException {

    // For example, a web root of "/srv/web/", the directory "ie8" and the URI "/js/a.js" give
    // "/srv/web/ie8/js/a.js".
    File file = new File(phyAddress + sourceDir + uri);
		// The context root "/" is never forwarded; the dispatcher path is relative to the context,
		// such as "/ie8/js/a.js".
		if (!uri.equals("/") && file.exists()) {
			String url = "/" + sourceDir + uri;
			// A completed forward commits the response, which is what makes doFilter skip the
			// chain afterwards.
			req.getRequestDispatcher(url).forward(req, resp);
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

}
