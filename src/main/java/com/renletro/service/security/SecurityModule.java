/*
 * Module hook: init attaches the breadcrumb listener to the core filter when one exists and always
 * registers a NAV_PATH runtime variable entry.
 */
package com.renletro.service.security;

import com.renletro.framework.core.CoreFilter;
import com.renletro.framework.module.IModule;
import com.renletro.framework.var.RuntimeVariableAdapter;
import com.renletro.service.security.var.NavPathEntry;

public class SecurityModule implements IModule {

	@Override
	public String getName() {
		return "Security";
	}

	@Override
	public void init() {
		CoreFilter cf = CoreFilter.instance();
		// With no CoreFilter instance yet, only the variable entry is registered.
		if (cf != null) {
			cf.addRequestListener(new NavPathRequestListener());
		}
		RuntimeVariableAdapter.addEntry("NAV_PATH", new NavPathEntry());
	}

}
