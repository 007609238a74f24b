/*
 * Variable adapter for the MODULE_CONFIG scope that resolves a dotted path of the form
 * name.section.option against the IniConfig of a module obtained from ModuleManager.
 */
package com.renletro.framework.module.utils;

import com.renletro.foundation.utils.IniConfig;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IVariableAdapter;

public class ModuleConfigVar implements IVariableAdapter {

	public String getScope() {
		return "MODULE_CONFIG";
	}

	public boolean eval() {
		return true;
	}

	public Object getVariable(String path) {
		try {

			String name = path;
			String section = null;
			String option = null;

			// Example: shop.db.url gives module shop, section db and option url, while shop or
			// shop.db returns the whole config object. Dots after the second stay in the option,
			// so a.b.c.d gives option c.d.
			int idx = path.indexOf(".");
			if (idx != -1) {
				name = path.substring(0, idx);

				int lastIdx = idx;
				idx = path.indexOf(".", lastIdx + 1);

				if (idx != -1) {
					section = path.substring(lastIdx + 1, idx);
					option = path.substring(idx + 1);
				} else {
					section = path.substring(lastIdx + 1);
				}
			}

			Module module = ModuleManager.instance().getModule(name);
			IniConfig config = module == null ? null : module.getConfig();

			// Null is returned for an unknown module, for a module without a config, and for a
			// ModuleException from the manager.
			if (config == null) {
				return null;
			}

			if (section == null || option == null) {
				return config;
			}
			return config.get(section, option);

		} catch (ModuleException e) {
			return null;
		}
	}

	public void config(String name, AdapterConfig... configs) {
	}
}
