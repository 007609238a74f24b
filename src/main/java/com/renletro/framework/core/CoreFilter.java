/*
 * Servlet filter that starts the framework in init and then wraps every request. init resolves the
 * web root, loads the framework configuration, and requires a system code. It then sets the
 * encoding and template root, initialises modules, optionally loads a key, runs the configured
 * init classes and builds the request listener list, and finally sets up login-session handling.
 * doFilter binds the wrapped request, its session and the response into ApplicationManager's
 * thread locals and refreshes the login session info. It then calls each listener's before hook,
 * passes the request down the chain, and calls each after hook. The filter stores itself
 * statically so that instance() can return it.
 */
package com.renletro.framework.core;

import com.renletro.foundation.net.CryptManager;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.framework.module.ModuleFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

/**
 * 框架核心过滤器
 */
public class CoreFilter implements Filter {
    /**
     * Set in init and cleared in destroy, so instance() returns null before startup and after
     * shutdown.
     */
    private static CoreFilter _INST;

    private org.apache.commons.logging.Log log = LogFactory.getLog(this
	    .getClass());

    private String webRoot;

    /**
     * Used by doFilter for every request and response; init replaces it with the "encoding"
     * init-param.
     */
    private String sysEncoding = "UTF-8";

    private FrameworkConfig frmConfig;

    private List<ICoreRequestListener> requestListeners = new ArrayList<ICoreRequestListener>();

    @Override
    public void init(FilterConfig config) throws ServletException {
        CoreFilter._INST = this;

        log.debug("初始化星河框架过滤器....");
        this.webRoot = config.getServletContext().getRealPath("/");
        Constants.setWebRoot(this.webRoot);
        // Constants receives the default "UTF-8" here; it is updated once the encoding init-param
        // is read at the sysEncoding assignment below.
        Constants.setEncoding(sysEncoding);

        // A relative path, resolved by FrameworkConfig against the web root; when no init-param is
        // given it defaults to "WEB-INF/framework.xml".
        String frameworkConfigFile = config.getInitParameter("config-file");
        if (StringUtil.isNull(frameworkConfigFile)) {
            frameworkConfigFile = "WEB-INF/framework.xml";
        }

        try {
            frmConfig = FrameworkConfig.getInstance(Constants.getWebRoot(),
                    frameworkConfigFile);
        } catch (Exception ex) {
            // Any failure to load the configuration stops the filter from starting.
            throw new ServletException(ex);
        }

        // An absent parameter gives "", which the check below rejects. The check reads the value
        // back through getSystemCode, which returns this configured value unless a session is
        // bound to the current thread.
        ApplicationManager.setSystemCode(frmConfig.getParam("system-code", ""));
        if (StringUtil.isNull(ApplicationManager.getSystemCode())) {
            throw new ServletException("系统初始化失败，请在 ["
                    + frameworkConfigFile + "] 文件中配置业务系统编码");
        }
        // The system name falls back to the system code when "system-name" is not configured.
        ApplicationManager.setSystemName(frmConfig.getParam("system-name",
                ApplicationManager.getSystemCode()));

        sysEncoding = config.getInitParameter("encoding");
        if (StringUtil.isNull(sysEncoding)) {
            sysEncoding = "UTF-8";
        }
        Constants.setEncoding(sysEncoding);

        // A configured template root is used as given, without the web root in front.
        String templateRoot = config.getInitParameter("template-root");
        if (StringUtil.isNull(templateRoot)) {
            FreeMarkerUtil.setTemplateRoot(this.webRoot + "/WEB-INF/");
        } else {
            FreeMarkerUtil.setTemplateRoot(templateRoot);
        }

        // 初始化模块
        ModuleFactory.instance().initModules();

        // 是否启用数据库密码加密: 加载数据库密码解密密钥
        if (frmConfig.getParam("database-password-encrypt", "false").trim().equals("true")) {
            try {
                // The key is read from the classpath resource "key"; if loading fails the error is
                // logged and startup continues.
                CryptManager.loadPrivateKey(CoreFilter.class.getClassLoader()
                        .getResourceAsStream("key"));
            } catch (Exception e) {
                log.error("加载数据库密码解密密钥失败.", e);
            }
        }

        // 调用自定义初始化类。多个类之间用逗号进行分割。
        String clz = config.getInitParameter("init-class");
        // Each class is tried on its own, so a failing class does not skip the rest. The error is
        // only logged and startup continues.
        log.debug("调用init-class(s): " + clz);
        // With no init-param there is nothing to run; each entry is trimmed before it is
        // instantiated as an ICoreInit.
        String[] clzs = clz == null ? new String[0] : clz.trim().split(",");
        for (String c : clzs) {
            try {
                ICoreInit init = ClassUtils.instanceObj(ICoreInit.class,
                        StringUtil.trim(c));
                init.init(config);
            } catch (Exception e) {
                log.error(e);
            }
        }

        // The default listener goes first, so its before and after hooks run ahead of every
        // configured listener.
        requestListeners.add(new DefaultRequestListener());
        String[] listenerClz = frmConfig.getParam("request-listeners", "")
                .split(",");
        for (String s : listenerClz) {
            try {
                // An unconfigured parameter splits into a single empty entry, which this check
                // skips.
                if (!StringUtil.isNull(s)) {
                    log.debug("初始化请求事件监听器: " + s);
                    requestListeners.add(ClassUtils.instanceObj(
                            ICoreRequestListener.class, s.trim()));
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        }

        // These four calls run last, after the configuration, the modules and the listeners are
        // all in place.
        LoginUserSession.initPolicy();
        LoginUserSession.startChecker();
        LoginUserSession.loadLoginAdapters();
        SessionContext.closeOpenLogins();
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws IOException, ServletException {

        // Setting the request encoding must come before any parameter is read, or the container
        // may decode the parameters with its own default.
        req.setCharacterEncoding(sysEncoding);
        resp.setCharacterEncoding(sysEncoding);

        RequestWrapper request = new RequestWrapper((HttpServletRequest) req,
                true);
        ApplicationManager.setSession(request.getSession());
        ApplicationManager.setRequest(request);

        ApplicationManager.setResponse((HttpServletResponse) resp);

        // 更新当前session信息
        LoginUserSession.updateSessionInfo(request.getSession());

        // A single event object is passed to both the before and the after hooks, so listeners see
        // the same request and response in both.
        RequestEvent evt = new RequestEvent(request, (HttpServletResponse) resp);
        for (ICoreRequestListener l : requestListeners) {
            l.before(evt);
        }

        // An exception from a before hook or from the chain propagates out of doFilter, and the
        // after hooks are then not called.
        chain.doFilter(request, resp);

        for (ICoreRequestListener l : requestListeners) {
            l.after(evt);
        }
    }

    /**
     * A listener added here runs after the ones registered in init, in the order of addition.
     */
    public void addRequestListener(ICoreRequestListener listener) {
        this.requestListeners.add(listener);
    }

    @Override
    public void destroy() {
        CoreFilter._INST = null;
    }

    public static CoreFilter instance() {
        return _INST;
    }
}
