/*
 * Forwards a request to the current theme's copy of a page, script or theme resource whenever that
 * copy exists on disk, and otherwise lets the request continue down the chain. init must run
 * first: it fills the static theme root path and default theme, loads the page and script lists
 * from themes.properties under that root, and resolves the real theme directory and the first
 * welcome file. doFilter asks getThemedUri for a context-relative target. getThemedUri takes the
 * theme name from a session attribute written by setTheme, or uses the default theme when that
 * attribute is empty.
 */
package com.renletro.framework.theme;

import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.webinfo.WebInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 主题功能拦截器
 */
public class ThemeFilter implements Filter {

    /**
     * Set by init and cleared by destroy, so instance() returns null before init and after
     * destroy.
     */
    private static ThemeFilter _INST = null;

    private static final String THEME_KEY = "_sr_frame_theme_";

    /**
     * Static and written only by init; until init runs, getThemne falls back to null.
     */
    private static String defaultTheme;

    private static String themeRootPath;

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * URIs listed under the "page" group of themes.properties; only these, the scripts below and
     * paths under the theme root are considered for theming.
     */
    private Set<String> pages = new HashSet<String>();

    private Set<String> scripts = new HashSet<String>();

    private String themeRootDir;

    private String welcomeFile;

    public void init(FilterConfig cfg) throws ServletException {
        _INST = this;

        FrameworkConfig config = FrameworkConfig.getInstance();

        // Normalised to start and end with "/", e.g. "skins" becomes "/skins/"; getThemedUri
        // concatenates it directly with a theme name.
        themeRootPath = config.getParam("theme-root-dir", "/themes/");
        if (!themeRootPath.startsWith("/"))
            themeRootPath = "/" + themeRootPath;

        if (!themeRootPath.endsWith("/"))
            themeRootPath = themeRootPath + "/";

        defaultTheme = config.getParam("default-theme", "default");

        ResourceConfig resCfg = ResourceConfig
                .getConfig(new File(cfg.getServletContext()
                        .getRealPath(themeRootPath + "themes.properties")));

        pages.addAll(Arrays.asList(resCfg.getStringGroupConfig("page")));
        scripts.addAll(Arrays.asList(resCfg.getStringGroupConfig("script")));

        themeRootDir = cfg.getServletContext().getRealPath(themeRootPath);

        // Only the first welcome file is themed; with none configured it is "", which matches a
        // root request only if "" is listed in pages.
        List<String> wfl = WebInfo.get().getWelcomeFileList();
        if (wfl != null && wfl.size() > 0)
            welcomeFile = wfl.get(0);
        else
            welcomeFile = "";
    }

    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws IOException, ServletException {
        long startTime = System.currentTimeMillis();
        HttpServletRequest request = (HttpServletRequest) req;

        String uri = request.getRequestURI();

        String contextPath = request.getContextPath();

        String newUrl = getThemedUri(uri, contextPath);
        // newUrl is already stripped of the context path, which is what the request dispatcher
        // expects.
        if (!StringUtil.isNull(newUrl)) {
            req.getRequestDispatcher(newUrl).forward(req, resp);
        } else {
            chain.doFilter(req, resp);
        }

    }

    /**
     * Returns null when no themed copy applies. Example: root "/themes/", theme "blue", context
     * "/ctx", uri "/ctx/themes/default/a.css" becomes "/themes/default/a.css"; the next "/" after
     * index 8 is at 15, so res is "/a.css", and if blue/a.css exists the result is
     * "/themes/blue/a.css".
     */
    public String getThemedUri(String uri, String contextPath) {
        // With an empty context path idx is 0 and nothing is removed.
        int idx = uri.indexOf(contextPath);
        if (idx != -1) {
            uri = uri.substring(idx + contextPath.length(), uri.length());
        }

        String newUri = null;

        // 如果是映射过来的uri
        idx = (uri.indexOf(themeRootPath));
        // The request already points under the theme root, so whatever theme segment it names is
        // swapped for the current theme.
        if (idx == 0) {
            int slash = uri.indexOf("/", themeRootPath.length());
            // A path with no further slash, like "/themes/blue", gives null and is not rewritten.
            String res = slash == -1 ? null : uri.substring(slash, uri.length());
            if (res != null
                    && new File(themeRootDir, getThemne() + res).exists()) {
                newUri = uri.substring(0, themeRootPath.length()) + getThemne()
                        + res;
            }

        } else if ((uri.length() == 0 || "/".equals(uri))
                && pages.contains(welcomeFile)) {
            if (new File(themeRootDir, getThemne() + welcomeFile).exists()) {
                newUri = themeRootPath + getThemne() + welcomeFile;
            }
        } else {
            if (pages.contains(uri)) {
                if (new File(themeRootDir, getThemne() + uri).exists()) {
                    newUri = themeRootPath + getThemne() + uri;
                }
            } else if (scripts.contains(uri)) {
                if (new File(themeRootDir, getThemne() + uri).exists()) {
                    newUri = themeRootPath + getThemne() + uri;
                }
            }
        }
        return newUri;
    }

    public static void setTheme(String theme) {
        ApplicationManager.getSession().setAttribute(THEME_KEY, theme);
    }

    public static String getThemeRootPath() {
        return themeRootPath;
    }

    /**
     * Reads the theme from the session on every call, using the default when StringUtil.isNull
     * reports it empty.
     */
    public static String getThemne() {
        String t = (String) ApplicationManager.getSession().getAttribute(
                THEME_KEY);
        if (StringUtil.isNull(t))
            return defaultTheme;
        return t;
    }

    public void destroy() {
        _INST = null;
    }

    public static ThemeFilter instance() {
        return _INST;
    }

    /**
     * Unlike getThemedUri, the substring starts at idx, so the context path is kept and "/frame"
     * is printed.
     */
    public static void main(String[] args) throws Exception {
        String uri = "/frame";
        String contextPath = "/frame";
        int idx = uri.indexOf(contextPath);
        if (idx != -1) {
            uri = uri.substring(idx, uri.length());
        }
        System.out.println(uri);
    }
}
