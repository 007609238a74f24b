/*
 * Install and uninstall hooks, each given the Module, and each allowed to fail with
 * ModuleException.
 */
package com.renletro.framework.module.addon;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.runtime.Module;

public interface IModuleInstallAddon extends IModuleAddon {

	public void install(Module module) throws ModuleException;

	public void unInstall(Module module) throws ModuleException;

}
