/*
 * Walks a module root directory and turns each visible, non-ignored top-level subdirectory into a
 * Module whose files are gathered recursively. getCacheFiles picks the directories,
 * getCacheModuleFiles stores each Module in the shared module field, and scan then adds every file
 * beneath it as a SignFile.
 */
package com.renletro.module.scan;

import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.Module;
import com.renletro.module.bean.SignFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ScanModuleFile {
	
	protected File file;

	protected Module module;
	public static final String MODULE_EXTENSION_NAME = ".cfg.xml";

	public ScanModuleFile(File file) throws Exception {
		// Only an existing directory is accepted; a missing path or a plain file throws.
		if (!file.exists() || file.isFile()) {
			throw new Exception(file.getName()+"不是目录");
		}
		this.file = file;
	}

	protected void scan(File file) {
		if (file.isFile()) {
			SignFile signFile = new SignFile(file);
			module.addChildFile(signFile);
			return;
		}
		// Below the top level only ignored directories are skipped; hidden entries and all files,
		// whatever their name, are collected.
		File[] tempFileArray = file.listFiles();
		for (File tempFile : tempFileArray) {
			if (tempFile.isFile()) {
				SignFile signFile = new SignFile(tempFile);
				module.addChildFile(signFile);
			} else {
				if (IgnoreList.isInIgnoreList(tempFile))
					continue;
				scan(tempFile);
			}
		}
	}

	protected Module getCacheModuleFiles(Module module) {
		// scan writes into this field, so it must be set before scanning and only one module can
		// be scanned at a time.
		this.module = module;
		scan(this.module.getFile());
		return this.module;
	}
	
	public Map<String, Module> getCacheFiles() throws Exception{
		Map<String, Module> cacheModuleFiles = new HashMap<String, Module>();
		File[] moduleFileArray = file.listFiles();
		for (File moduleFile : moduleFileArray) {
			// 无用数据不处理
			if (IgnoreList.isInIgnoreList(moduleFile))
				continue;
			if (moduleFile.isHidden())
				continue;
			if (moduleFile.isFile())
				continue;
			cacheModuleFiles.put(moduleFile.getName(), getCacheModuleFiles(new Module(moduleFile)));
		}
		return cacheModuleFiles;
	}
	
	public static void main(String[] arg) throws Exception{
		ModuleConfig config = ModuleConfig.getInstance("D:\\dev\\ideaWorkSpace\\RDCP\\WebRoot",
				"extends/module.config.xml");
		File moduleFile = new File(config.getModulePath());
		ScanModuleFile scanModuleFile = new ScanModuleFile(moduleFile);
		scanModuleFile.getCacheFiles();
	}
}
