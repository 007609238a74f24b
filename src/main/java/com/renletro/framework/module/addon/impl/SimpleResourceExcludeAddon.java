/*
 * On module init, passes six entries under the module location to SimpleResourceType.exclude,
 * keyed by module path: the mappings and querys directories, the <code>.ini file, menus.csv,
 * security_resources.csv and the java directory.
 */
package com.renletro.framework.module.addon.impl;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.addon.IModuleInitAddon;
import com.renletro.framework.module.res.SimpleResourceType;
import com.renletro.framework.module.runtime.Module;

import java.io.File;

public class SimpleResourceExcludeAddon implements IModuleInitAddon {

	public void init(Module module) throws ModuleException {
		File location = module.getLocation();
		SimpleResourceType.exclude(module.getPath(), new File(location, "mappings"));
		SimpleResourceType.exclude(module.getPath(), new File(location, "querys"));
		SimpleResourceType.exclude(module.getPath(), new File(location, module.getCode() + ".ini"));
		SimpleResourceType.exclude(module.getPath(), new File(location, "menus.csv"));
		SimpleResourceType.exclude(module.getPath(), new File(location, "security_resources.csv"));
		SimpleResourceType.exclude(module.getPath(), new File(location, "java"));
	}

	/**
	 * Does nothing, so the exclusions stay registered after the module is unloaded.
	 */
	public void unInit(Module module) throws ModuleException {

	}

}
