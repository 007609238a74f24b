/*
 * Contract for an application module: a display name and an initialization hook.
 */
package com.renletro.framework.module;

public interface IModule{
	/**
	 * 获取模块的名称
	 */
	public String getName();

	/**
	 * 初始化模块
	 */
	public void init();
}
