/*
 * Hooks around loading a module resource: one runs before, given the ModuleURL, and one after,
 * given the loaded IResource. Both return a boolean.
 */
package com.renletro.framework.module.addon;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.runtime.ModuleURL;

public interface IModuleResourceAddon extends IModuleAddon {

	public boolean beforeLoadRes(ModuleURL url) throws ModuleException;

	public boolean afterLoadRes(IResource resource) throws ModuleException;

}
