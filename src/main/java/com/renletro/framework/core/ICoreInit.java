/*
 * Contract for components set up from a servlet filter's configuration at startup.
 */
package com.renletro.framework.core;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * 初始化系统配置
 * <p>
 * 需要在系统初始化时及时制造完成<br/>
 * 方便其它的组件初始化<br/>
 * 
 */
public interface ICoreInit {
	public void init(FilterConfig config) throws ServletException; 
}
