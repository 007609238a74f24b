/*
 * Contract for a manager that resolves a module URL into a resource of its own type and is set up
 * from a string parameter map.
 */
package com.renletro.framework.module.res;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.runtime.ModuleURL;

import java.util.Map;

/**
 * 资源加载和卸载管理接口，所有资源管理器都必须实现此接口
 */

public interface IResourceManager<T extends IResource> {
	public T get(ModuleURL url) throws ModuleException;
	
	/**
	 * 初始化资源管理器
	 * @param param 初始化参数，可以为空
	 */
	public void init(Map<String, String> param) throws ModuleException;
}
