/*
 * Contract that sends one kind of resource to a target described by one kind of dispatch object.
 */
package com.renletro.framework.module.res;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.IDispatch;

/**
 * 资源的分发接口。所有资源都必须提供资源的分发机制，资源的分发
 * 是指给定一个资源和一个分发器，可以分发到指定的终端
 *
 */
@SuppressWarnings("unchecked")
public interface IResourceDispatcher<T extends IResource, K extends IDispatch> {
	public void dispatch(T res, K dispatch) throws ModuleException;
}
