/*
 * Holds settings in static fields shared by every thread. The setters assign directly, with no
 * synchronization.
 */
package com.renletro.framework.core;

/**
 * 框架运行时常量<br>
 * 由CoreFilter在初始化时设置web应用的物理根目录及系统编码,
 * 其余组件通过静态方法读取
 *
 */
public final class Constants {

	/** web应用的物理根目录(ServletContext.getRealPath("/")) */
	private static String webRoot = null;

	/** 系统编码,未设置时为UTF-8 */
	private static String encoding = "UTF-8";

	private Constants() {
	}

	/**
	 * 获取web应用的物理根目录,CoreFilter初始化之前为null
	 */
	public static String getWebRoot() {
		return webRoot;
	}

	public static void setWebRoot(String root) {
		webRoot = root;
	}

	/**
	 * 获取系统编码
	 */
	public static String getEncoding() {
		return encoding;
	}

	/**
	 * 设置系统编码,传入空值时保持原有编码
	 */
	public static void setEncoding(String enc) {
		// Example: " GBK " is stored as "GBK", while null or "  " leaves the previous encoding in
		// place.
		if (enc != null && enc.trim().length() > 0) {
			encoding = enc.trim();
		}
	}
}
