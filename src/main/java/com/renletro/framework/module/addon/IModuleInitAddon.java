/*
 * Hooks run when a module is initialised and uninitialised, each given the Module.
 */
package com.renletro.framework.module.addon;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.runtime.Module;

public interface IModuleInitAddon extends IModuleAddon {

	public void init(Module module) throws ModuleException;

	public void unInit(Module module) throws ModuleException;

}
