/*
 * Keeps per-thread request and session references and application-wide settings that other
 * framework code reads without having them passed in. CoreFilter binds the current request and
 * session on each request through the protected setters. It sets the configured system code and
 * name once during its init through the package-private setters. getSystemCode and getSystemName
 * prefer a value stored in the bound session and fall back to the configured one. A shared thread
 * pool is created and started when the class is first loaded.
 */
package com.renletro.framework.core;

import com.renletro.foundation.threads.ThreadPool;
import com.renletro.foundation.utils.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 应用程序管理器<br>
 * <p>
 * 用户存放于应用程序相关的一些数据以及进行一些应用级处理<br>
 * 
 * <pre>
 * 主要处理一些与用户相关的能够方便获取的方法，以及一些ThreadLocal变量的存放
 * </pre>
 */
public class ApplicationManager {

	/**
	 * 存放session对象的ThreadLocal变量
	 */
	private final static ThreadLocal<HttpSession> SESSION_THREAD_LOCAL = new ThreadLocal<HttpSession>();
	/**
	 * 存放request对象的ThreadLocal变量
	 */
	private final static ThreadLocal<HttpServletRequest> REQUEST_THREAD_LOCAL = new ThreadLocal<HttpServletRequest>();

	/**
	 * 设置session到ThreadLocal变量中
	 * @param session
	 */
	protected static void setSession(HttpSession session) {
		// Threads are reused across requests, so a value stays bound to a thread until the next
		// pass through CoreFilter.doFilter overwrites it.
		SESSION_THREAD_LOCAL.set(session);
	}

	/**
	 * 获取当前线程中存放的session对象
	 * 
	 * @return
	 */
	public static HttpSession getSession() {
		// Returns null on any thread where setSession never ran, such as the filter's init thread
		// or a worker thread.
		return SESSION_THREAD_LOCAL.get();
	}

	/**
	 * 设置request对象到ThreadLocal变量中
	 * 
	 * @param request
	 */
	protected static void setRequest(HttpServletRequest request) {
		REQUEST_THREAD_LOCAL.set(request);
	}

	/**
	 * 获取当前线程中存放的request对象
	 * 
	 * @return
	 */
	public static HttpServletRequest getRequest() {
		return REQUEST_THREAD_LOCAL.get();
	}

	/**
	 * 用户存放业务系统代码的变量 
	 */
	public final static String SYSTEM_CODE_KEY = "_sunrise_framework_system_code";

	/**
	 * 用户存放业务系统名字的变量
	 */
	public final static String SYSTEM_NAME_KEY = "_sunrise_framework_system_name";

	/**
	 * 获取当前业务系统代码，优先取session中存放的代码
	 * 
	 * @return
	 */
	public static String getSystemCode() {
		HttpSession session = getSession();
		if (session == null)
			return SYSTEM_CODE;
		// A session attribute such as "X" wins over the configured code; if StringUtil.isNull
		// rejects the value read, the configured code is returned.
		String code = StringUtil.valueOf(session
				.getAttribute(SYSTEM_CODE_KEY));
		
		if (!StringUtil.isNull(code))
			return code;
		else
			return SYSTEM_CODE;
	}

	/**
	 * 获取当前登陆系统的名字
	 * 
	 * @return
	 */
	public static String getSystemName() {

		HttpSession session = getSession();
		if (session == null)
			return SYSTEM_NAME;
		String name = StringUtil.valueOf(session
				.getAttribute(SYSTEM_NAME_KEY));
		if (!StringUtil.isNull(name))
			return name;
		else
			return SYSTEM_NAME;
	}

	/**
	 * 获取真实的业务系统代码
	 * @return
	 */
	public static String getFormalSystemCode() {
		// Unlike getSystemCode, the session override is ignored here.
		return SYSTEM_CODE;
	}

	/**
	 * 当前是否为验证模式
	 * @return
	 */
	public static boolean isDemo() {
		HttpSession session = getSession();
		if (session == null)
			return false;
		// Any non-null attribute counts, even one that getSystemCode would reject through isNull,
		// so isDemo can be true while getSystemCode still returns the configured code.
		if (session.getAttribute(SYSTEM_CODE_KEY) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 当前业务系统代码
	 */
	private static String SYSTEM_CODE;
	/**
	 * 当前业务系统名字
	 */
	private static String SYSTEM_NAME;

	public static ThreadPool threadPool;
	static {
		// Runs once when the class loads, which happens no later than CoreFilter.init's first call
		// to setSystemCode; the pool keeps 2 to 5 spare threads and at most 30 threads.
		threadPool = new ThreadPool();
		threadPool.setDaemon(true);
		threadPool.setMaxSpareThreads(5);
		threadPool.setMaxThreads(30);

		threadPool.setMinSpareThreads(2);
		threadPool.start();
	}

	public static ThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * 设置业务系统代码
	 * @param code
	 */
	static void setSystemCode(String code) {
		// Written only by same-package code; CoreFilter.init reads it from the framework
		// configuration.
		SYSTEM_CODE = code;
	}

	/**
	 * 设置业务系统名字
	 * @param name
	 */
	static void setSystemName(String name) {
		SYSTEM_NAME = name;
	}

}
