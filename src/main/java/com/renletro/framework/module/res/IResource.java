/*
 * Contract for a module resource, which reports its resource type and the module URL it came from.
 */
package com.renletro.framework.module.res;

import com.renletro.framework.module.runtime.ModuleURL;

/**
 * 资源接口，用于标识模块资源的接口类，所有资源类型都必须实现此接口
 * 不同类型的资源接口，由相应的资源管理库的开发人员在定义资源类型
 * 时提供
 *
 */
public interface IResource {
	/**
	 * 返回当前资源的类型，此方法在此接口中是强制实现的
	 * @return
	 */
	public IResourceType getType();
	public ModuleURL getUrl();
}
