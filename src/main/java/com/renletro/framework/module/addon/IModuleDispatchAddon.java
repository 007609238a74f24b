/*
 * Hooks around dispatching a resource. The before hook gets the dispatch typed as T and returns a
 * boolean; the after hook gets a plain IDispatch.
 */
package com.renletro.framework.module.addon;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.res.IResource;

public interface IModuleDispatchAddon<T extends IDispatch> extends IModuleAddon {

	public boolean beforeDispatchRes(IResource resource, T dispatch)
			throws ModuleException;

	public void afterDispatchRes(IResource resource, IDispatch dispatch)
			throws ModuleException;

}
