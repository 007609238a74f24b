/*
 * Adds data-service support to a module. init attaches a DataServiceMonitorAdapter, bound to the
 * module path, to the module's mappings folder for .xml files and feeds it the files already
 * there. unInit detaches it.
 */
package com.renletro.framework.module.addon.impl;

import com.renletro.foundation.file.FileMonitor;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.addon.IModuleInitAddon;
import com.renletro.framework.module.res.ds.DataServiceMonitorAdapter;
import com.renletro.framework.module.runtime.Module;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LegacySupportAddon implements IModuleInitAddon {

	private Log log = LogFactory.getLog(getClass());

	private DataServiceMonitorAdapter adpt;

	@Override
	public void init(Module module) throws ModuleException {
		// Each init creates a new adapter, and unInit detaches the one stored here, so init must
		// come first.
		adpt = new DataServiceMonitorAdapter(module.getPath());
		File dsDir = new File(module.getLocation(), "mappings");
		FileMonitor.monitor(dsDir, adpt, ".xml");
		// FileMonitor reports only files it has not seen before, so a module loaded again reads
		// the mapping files already there itself.
		if (dsDir.isDirectory()) {
			// FileUtils.listFiles requires an existing directory, which the isDirectory check
			// ensures. The true flag makes it walk subfolders as well.
			for (File f : FileUtils.listFiles(dsDir, new String[] { "xml" }, true)) {
				adpt.fileModified(f);
			}
		}
		log.debug("模块 [" + module.getName() + "] 的数据服务(DS)支持已加载");
	}

	@Override
	public void unInit(Module module) throws ModuleException {
		File dsDir = new File(module.getLocation(), "mappings");
		FileMonitor.unMonitor(dsDir.getAbsolutePath(), adpt);
		log.debug("模块 [" + module.getName() + "] 的数据服务(DS)支持已卸载");
	}

}
