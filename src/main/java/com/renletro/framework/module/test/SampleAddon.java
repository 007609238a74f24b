/*
 * Implements each module addon hook by printing the module name or the resource to standard
 * output, which traces when lifecycle and resource events fire. Every before-hook returns true,
 * and no hook changes its arguments.
 */
package com.renletro.framework.module.test;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.addon.IModuleDispatchAddon;
import com.renletro.framework.module.addon.IModuleInitAddon;
import com.renletro.framework.module.addon.IModuleInstallAddon;
import com.renletro.framework.module.addon.IModuleResourceAddon;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleURL;

/**
 * Implementing all four addon interfaces lets a single instance observe install, init,
 * resource-load and dispatch events.
 */
public class SampleAddon implements IModuleInstallAddon, IModuleInitAddon, IModuleResourceAddon, IModuleDispatchAddon {

	public void install(Module module) throws ModuleException {
		System.out.println("Install Module " + module.getName());
	}

	public void unInstall(Module module) throws ModuleException {
		System.out.println("Uninstall Module: " + module.getName());
	}

	public void init(Module module) throws ModuleException {
		System.out.println("Init Module: " + module.getName());
	}

	public void unInit(Module module) throws ModuleException {
		System.out.println("Uninit Module: " + module.getName());
	}

	public boolean beforeLoadRes(ModuleURL url) throws ModuleException {
		System.out.println("Before Load Res: " + url.getUrl());
		return true;
	}

	/**
	 * The resource is printed through its toString, so the output depends on the IResource
	 * implementation.
	 */
	public boolean afterLoadRes(IResource res) throws ModuleException {
		System.out.println("After Load Res: " + res);
		return true;
	}

	public boolean beforeDispatchRes(IResource res, IDispatch disp) throws ModuleException {
		System.out.println("Before Dispatch Res: " + res);
		return true;
	}

	public void afterDispatchRes(IResource res, IDispatch disp) throws ModuleException {
		System.out.println("After Dispatch Res: " + res);
	}

}
