/*
 * Bootstraps the framework when the filter starts and prepares every request that passes through
 * it. init resolves the web root, loads the framework configuration, and requires a system code,
 * failing startup if none is set. It then configures the encoding and template root, initialises
 * modules, and optionally loads a key for decrypting database passwords. It then runs the
 * configured ICoreInit classes, builds the request-listener list and starts the login-session
 * machinery. doFilter binds the request and session into ApplicationManager, updates login session
 * information, and applies the encoding. It then calls every listener's before hook, the rest of
 * the chain, and every listener's after hook.
 */
package com.renletro.framework.core;

import com.renletro.foundation.net.CryptManager;
import com.renletro.foundation.utils.ClassUtils;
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
 * 核心过滤器<br>
 * <p>
 * 所有的框架核心起源之处
 * </p>
 * <p>
 * 支持的初始化参数：<br>
 * 1、config-file :配置文件路径 默认为 WEB-INF/framework.xml<br>
 * 2、encoding：request编码 默认为 UTF-8<br>
 * 3、template-root: 模板文件根路径 默认为&quot;${webRoot}/WEB-INF/&quot;<br>
 * 4、init-class：运行时初始化处理接口 {@link ICoreInit} 多个接口用&quot;,&quot;分隔 例如:<br>
 * &lt;init-class&gt; com.renletro.xx.xx,com.renletro.bb.bb &lt;/init-class&gt;<br>
 * </p>
 * 
 */
public class CoreFilter implements Filter {

	private org.apache.commons.logging.Log log = LogFactory.getLog(getClass());

	/**
	 * 系统所在web目录绝对路径
	 */
	private String webRoot;

	/**
	 * 系统编码
	 */
	private String sysEncoding = "UTF-8";

	/**
	 * 框架配置信息
	 */
	private FrameworkConfig frmConfig;

	@Override
	public void init(FilterConfig config) throws ServletException {
		log.debug("初始化森锐框架过滤器....");
		webRoot = config.getServletContext().getRealPath("/");
		Constants.setWebRoot(webRoot);
		// UTF-8 is published before the configuration loads, so code run during loading sees an
		// encoding; it is replaced below once the init parameter is read.
		Constants.setEncoding(sysEncoding);

		// 加载框架配置文件
		String frameworkConfigFile = config.getInitParameter("config-file");

		if (StringUtil.isNull(frameworkConfigFile)) {
			frameworkConfigFile = "WEB-INF/framework.xml";
		}

		try {

			frmConfig = FrameworkConfig.getInstance(Constants.getWebRoot(),
					frameworkConfigFile);

		} catch (Exception ex) {
			// Any configuration failure aborts filter startup.
			throw new ServletException(ex);
		}

		// 加载业务系统代码
		ApplicationManager.setSystemCode(frmConfig.getParam("system-code", ""));
		// No request has bound a session on this thread yet, so getSystemCode returns the code
		// just stored; an empty code stops startup.
		if (StringUtil.isNull(ApplicationManager.getSystemCode())) {
			throw new ServletException(new StringBuilder("系统初始化失败，请在 [")
					.append(frameworkConfigFile).append("] 文件中配置业务系统编码")
					.toString());
		}
		// The system name defaults to the system code when none is configured.
		ApplicationManager.setSystemName(frmConfig.getParam("system-name",
				ApplicationManager.getSystemCode()));

		// 初始化系统编码
		sysEncoding = config.getInitParameter("encoding");
		if (StringUtil.isNull(sysEncoding)) {
			sysEncoding = "UTF-8";
		}
		Constants.setEncoding(sysEncoding);

		// 设置模板根路径
		String templateRoot = config.getInitParameter("template-root");
		if (StringUtil.isNull(templateRoot)) {
			// The default template root is the web root followed by "/WEB-INF/".
			FreeMarkerUtil
					.setTemplateRoot(new StringBuilder(String.valueOf(webRoot)).append(
							"/WEB-INF/").toString());
		} else {
			FreeMarkerUtil.setTemplateRoot(templateRoot);
		}

		// 初始化模块
		ModuleFactory.instance().initModules();

		//是否启用数据库密码加密		
		String isDbConfigEncrypt =frmConfig.getParam("database-password-encrypt","false");
		// Only the exact text "true", after trimming, enables this; the key is read from the
		// classpath resource "key", and a failure is only logged, so startup continues without it.
		if (isDbConfigEncrypt.trim().equals("true")) {
			try {
				// 加载数据库密码解密密钥
				CryptManager.loadPrivateKey(CoreFilter.class.getClassLoader()
						.getResourceAsStream("key"));
			} catch (Exception e) {
				log.error("加载数据库密码解密密钥失败.",e);
			}
		}
		// 初始化初始化处理工具类
		String clz = config.getInitParameter("init-class");
		// Each init class has its own try, so a failure is only logged and the classes after it
		// still run.
		log.debug("调用init-class(s): " + clz);
		// A missing parameter yields an empty array, so no init classes run.
		String[] clzs = clz == null ? new String[0] : clz.trim()
				.split(",");
		for (String c : clzs) {
			try {
				ICoreInit init = (ICoreInit) ClassUtils.instanceObj(
						ICoreInit.class, StringUtil.trim(c));
				init.init(config);
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		// The default listener is added first, so its before and after hooks run ahead of any
		// configured listener.
		requestListeners.add(new DefaultRequestListener());
		String listenerClz = frmConfig.getParam("request-listeners","");		
		for(String s:listenerClz.split(",")){
			try {
				// Blank entries, such as those from an empty parameter or from ",,", are skipped;
				// a class that fails to load is logged and the rest are still added.
				if(!StringUtil.isNull(s)){
					log.debug("初始化请求事件监听器: "+s);
					requestListeners.add(ClassUtils.instanceObj(ICoreRequestListener.class, s.trim()));					
				}
			} catch (Exception ex) {
				log.error(ex);
			}
		}
		
		// 初始化用户登陆控制策略
		LoginUserSession.initPolicy();
		//开始用户会话检查
		LoginUserSession.startChecker();
		//加载登录适配器
		LoginUserSession.loadLoginAdapters();
	}
	
	/**
	 * Field initialisers run at construction, so this list exists before init adds to it.
	 */
	private List<ICoreRequestListener> requestListeners=new ArrayList<ICoreRequestListener>();


	@Override
	public void doFilter(ServletRequest req, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;

		// 设置request和session
		ApplicationManager.setSession(request.getSession());
		ApplicationManager.setRequest(request);

		// 更新登陆session最后操作时间
		LoginUserSession.updateSessionInfo(request.getSession());

		// 设置编码
		request.setCharacterEncoding(sysEncoding);
		// The encoding is set before the chain runs, so parameters read downstream are decoded
		// with it.
		response.setCharacterEncoding(sysEncoding);
		
		RequestEvent evt=new RequestEvent(request,(HttpServletResponse)response);
		for(ICoreRequestListener l:requestListeners){
			// Hooks run in list order both before and after the chain; with no try/finally, an
			// exception from the chain skips every after hook.
			l.before(evt);
		}
		
		chain.doFilter(request, response);
		
		for(ICoreRequestListener l:requestListeners){
			l.after(evt);
		}
	}

	@Override
	public void destroy() {

	}

}
