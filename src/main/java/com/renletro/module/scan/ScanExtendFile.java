/*
 * Scans an extend-module root where each subdirectory holds, under a folder name given by
 * ModuleConfig, the folder that is actually scanned. The result maps each outer directory name to
 * its filled Module.
 */
package com.renletro.module.scan;

import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.ExtendModule;
import com.renletro.module.bean.Module;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

public class ScanExtendFile extends ScanModuleFile {

	public ScanExtendFile(File file) throws Exception {
		super(file);
	}

	@Override
	public Map<String, Module> getCacheFiles() throws Exception {
		Map<String, Module> cacheModuleFiles = new HashMap<String, Module>();
		File[] tempFileArray = file.listFiles();
		final ModuleConfig moduleConfig = ModuleConfig.getInstance();
		for (final File tempFile : tempFileArray) {
			if (IgnoreList.isInIgnoreList(tempFile))
				continue;
			if (tempFile.isHidden())
				continue;
			if (tempFile.isFile())
				continue;
			File[] tempModuleFile = tempFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().equals(moduleConfig.getExtendModule(tempFile.getName()));
				}
			});
			// A missing configured folder aborts the whole scan rather than skipping that one
			// module.
			if (tempModuleFile == null || tempModuleFile.length == 0) {
				throw new Exception("扩展模块目录下的["+tempFile.getName()+"]模块不存在["+moduleConfig.getExtendModule(tempFile.getName())+"]目录");
			}
			Module module = new Module(tempModuleFile[0]);
			// The Module is built on the inner folder but named after the outer directory, so its
			// key lines up with the main module of the same name.
			module.setModuleName(tempFile.getName());
			cacheModuleFiles.put(tempFile.getName(), getCacheModuleFiles(module));
		}
		return cacheModuleFiles;
	}

	public static void main(String[] arg) throws Exception {
	}

}
