/*
 * A static logging facade. Each call walks a fresh stack trace and logs under the class name of
 * the first caller outside Log, so each message is attributed to the code that called Log rather
 * than to Log itself.
 */
package com.renletro.framework.core;

import org.apache.commons.logging.LogFactory;

/**
 * 框架统一的日志记录入口<br>
 * 静态方法,内部使用commons-logging输出,日志名称为调用方的类名
 *
 */
public final class Log {

	private static final String FQCN = Log.class.getName();

	private Log() {
	}

	public static void debug(Object msg) {
		log().debug(msg);
	}

	public static void info(Object msg) {
		log().info(msg);
	}

	public static void warn(Object msg) {
		log().warn(msg);
	}

	public static void warn(Object msg, Throwable t) {
		log().warn(msg, t);
	}

	/**
	 * 记录错误信息,msg为异常时同时输出异常堆栈
	 */
	public static void error(Object msg) {
		if (msg instanceof Throwable) {
			Throwable t = (Throwable) msg;
			log().error(t.getMessage(), t);
		} else {
			log().error(msg);
		}
	}

	public static void error(Object msg, Throwable t) {
		log().error(msg, t);
	}

	/**
	 * 按调用方的类名获取日志对象(调用栈中本类之后的第一个类)
	 */
	private static org.apache.commons.logging.Log log() {
		// The first frames belong to log() and the public Log method, so the loop skips them until
		// it reaches the calling class.
		StackTraceElement[] st = new Throwable().getStackTrace();
		for (int i = 0; i < st.length; i++) {
			if (!FQCN.equals(st[i].getClassName())) {
				return LogFactory.getLog(st[i].getClassName());
			}
		}
		// This fallback is reached only if every frame belongs to this class.
		return LogFactory.getLog(FQCN);
	}
}
