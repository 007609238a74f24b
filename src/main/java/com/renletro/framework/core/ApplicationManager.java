/*
 * Keeps the current thread's HTTP session, request wrapper and response, plus the configured
 * system code and name and one shared thread pool. CoreFilter fills the thread locals for each
 * request and the configured values once at startup. Session attributes under the two keys
 * override the configured code and name, and the code attribute alone marks a session as demo.
 * Nothing here removes thread-local values, so a thread keeps the last ones set until they are set
 * again.
 */
package com.renletro.framework.core;

import com.renletro.foundation.threads.ThreadPool;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.StringUtil;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 框架全局管理器。保存当前线程的会话、请求与响应，以及系统编码和共享线程池。
 */
public class ApplicationManager {

	/**
	 * Each servlet thread sees only its own values, so the getters return what was set for the
	 * request running on that thread.
	 */
	private final static ThreadLocal<HttpSession> SESSION_THREAD_LOCAL = new ThreadLocal<HttpSession>();

	private final static ThreadLocal<RequestWrapper> REQUEST_THREAD_LOCAL = new ThreadLocal<RequestWrapper>();

	private final static ThreadLocal<HttpServletResponse> RESPONSE_THREAD_LOCAL = new ThreadLocal<HttpServletResponse>();

	/**
	 * Set at startup from the framework configuration and used as the fallback whenever no session
	 * override applies.
	 */
	private static String SYSTEM_CODE;

	private static String SYSTEM_NAME;

	public static final String SYSTEM_CODE_KEY = "_sunrise_framework_system_code";

	public static final String SYSTEM_NAME_KEY = "_sunrise_framework_system_name";
	
	/**
	 * Configured and started by the static block below when the class is first loaded: daemon
	 * threads, at most 30 threads, and 2 to 5 spare threads.
	 */
	public static ThreadPool threadPool = new ThreadPool();

	// 初始化线程池
	static {
		threadPool.setDaemon(true);
		threadPool.setMaxSpareThreads(5);
		threadPool.setMaxThreads(30);
		threadPool.setMinSpareThreads(2);
		threadPool.start();
	}
	
	protected static void setSession(HttpSession session) {
		SESSION_THREAD_LOCAL.set(session);
	}

	public static HttpSession getSession() {
		return SESSION_THREAD_LOCAL.get();
	}

	protected static void setRequest(RequestWrapper request) {
		REQUEST_THREAD_LOCAL.set(request);
	}

	public static RequestWrapper getRequest() {
		return REQUEST_THREAD_LOCAL.get();
	}
	
	protected static void setResponse(HttpServletResponse response) {
		RESPONSE_THREAD_LOCAL.set(response);
	}
	
	public static HttpServletResponse getResponse() {
		return RESPONSE_THREAD_LOCAL.get();
	}

	/**
	 * 获取系统编码。当前会话中设置了系统编码时优先使用会话中的值。
	 */
	public static String getSystemCode() {
		// Example: configured code "CORE" and a session attribute "DEMO1" give "DEMO1"; with no
		// session on this thread, or an attribute that StringUtil.isNull accepts, the result is
		// "CORE".
		HttpSession s = getSession();
		if (s == null) {
			return SYSTEM_CODE;
		} else {
			String code = StringUtil
					.valueOf(s.getAttribute(SYSTEM_CODE_KEY));
			if (StringUtil.isNull(code)) {
				return SYSTEM_CODE;
			} else {
				return code;
			}
		}
	}

	public static String getSystemName() {
		HttpSession s = getSession();
		if (s == null) {
			return SYSTEM_NAME;
		} else {
			String name = StringUtil
					.valueOf(s.getAttribute(SYSTEM_NAME_KEY));
			if (StringUtil.isNull(name)) {
				return SYSTEM_NAME;
			} else {
				return name;
			}
		}
	}

	/**
	 * Always returns the configured value and ignores any session override.
	 */
	public static String getFormalSystemCode() {
		return SYSTEM_CODE;
	}

	public static boolean isDemo() {
		HttpSession s = getSession();
		if (s == null) {
			return false;
		} else {
			// Only the presence of the code attribute counts here; the name attribute is never
			// checked.
			if (s.getAttribute(SYSTEM_CODE_KEY) != null) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static ThreadPool getThreadPool() {
		return threadPool;
	}

	static void setSystemCode(String systemCode) {
		SYSTEM_CODE = systemCode;
	}

	static void setSystemName(String sysName) {
		SYSTEM_NAME = sysName;
	}
}
