package com.renletro.framework.module.res;

import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.File;

/**
 * 资源类型的接口
 *
 */
@SuppressWarnings("unchecked")
public interface IResourceType<T extends IResource> {
	/**
	 * 返回当前资源类型的编码，这取决于URL的定义和资源类型的注册
	 * @return
	 */
	public String getCode();
	
	/**
	 * 返回当前资源的名称便于理解
	 * @return
	 */
	public String getName();
	
	/**
	 * 返回当前资源的管理器
	 * @return 不会是null
	 */
	public IResourceManager<T> getManager();
	
	/**
	 * 返回当前资源相对于运行时的物理路径，此路径可以不是可以访问的
	 * 如果此资源无法在运行时定位，那么返回null
	 * 此路径的访问由服务器负责管理
	 * @param url 此类型的资源的对应的URL对象
	 * @return 如果返回为空，表示次资源不支持此功能
	 */
	public String getResourceLocation(ModuleURL url);
	
	/**
	 * 为了部分工具准备的接口，所有的资源都存在实体文件，对应于一个运行时的
	 * 物理文件对象
	 * @param url
	 * @return 返回指定模块下的对应的资源文件，如果使用此方法的必须支持非空返回
	 */
	public File getResourceFile(ModuleURL url);
	
	/**
	 * 返回当前资源的分发器，这个东西是有内部专属约定，外部不需要关心那个类型，
	 * 只要知道怎么用就可以了
	 * @return 不会是null
	 */
	public <K extends IDispatch> IResourceDispatcher<T, K> getDispatcher(K dispatch);
}
