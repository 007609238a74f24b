package com.renletro.modules;

import java.util.Map;

import com.renletro.module.IModule;

/**
 * Processor of the modules made for the try: appends its module's param "name" to the system property
 * try.module.init, which a page of the module shows.
 */
public class TryModuleProcessor implements IModule {

	@Override
	public void init(Map<String, String> params) {
		String done = System.getProperty("try.module.init");
		System.setProperty("try.module.init", (done == null ? "" : done + ",") + params.get("name"));
	}
}
