/*
 * Starts the module framework once: init is synchronized and guarded by a static flag. It loads
 * ModuleConfig, scans the main and extend source directories into Module maps, treating a missing
 * directory as empty, and hands both maps to ModuleHandle.start. It then marks itself started and
 * registers a file watcher only when both source directories exist.
 */
package com.renletro.module;

import com.renletro.module.bean.Module;
import com.renletro.module.file.ModuleNotifyFile;
import com.renletro.module.scan.ScanExtendFile;
import com.renletro.module.scan.ScanModuleFile;
import com.renletro.module.sign.ModuleHandle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*******************************************************************************
 * 描述: 模块管理框架启动入口
 * <p>
 * 1. 读取模块部署配置文件（默认 extends/module.config.xml）；<br>
 * 2. 扫描主模块目录（&lt;rootDir&gt;/modules/&lt;模块&gt;）和扩展模块目录
 * （&lt;rootDir&gt;/extends/&lt;模块&gt;/&lt;版本&gt;）；<br>
 * 3. 合并到运行目录（&lt;rootDir&gt;/&lt;module_runtime_dir&gt;/&lt;模块&gt;），按依赖顺序初始化各子模块，
 * 装载子模块的数据资源映射；<br>
 * 4. 监听主模块和扩展模块目录，文件变化时重新合并到运行目录。
 */
public class ModuleCore {

	private static Log log = LogFactory.getLog(ModuleCore.class);

	/**
	 * Set only after ModuleHandle.start returns, so if scanning or starting throws, the flag stays
	 * false and a later init call runs again.
	 */
	private static boolean inited = false;

	/**
	 * 启动模块管理框架，只执行一次，再次调用直接返回
	 * 
	 * @param rootDir 项目的根目录（模块开发目录）
	 * @param moduleConfigFile 模块部署配置文件，相对于 rootDir
	 * @throws Exception
	 */
	public static synchronized void init(String rootDir, String moduleConfigFile) throws Exception {
		if (inited) {
			log.debug("模块管理框架已经启动");
			return;
		}

		// rootDir and moduleConfigFile are passed to ModuleConfig.getInstance on this call, and
		// the module and extend paths below are read from the config it returns.
		ModuleConfig config = ModuleConfig.getInstance(rootDir, moduleConfigFile);
		log.debug("启动模块管理框架，根目录 [" + config.getRootDir() + "]");

		File moduleDir = new File(config.getModulePath());
		File extendDir = new File(config.getExtendPath());

		// 源目录不存在（如发布环境只有运行目录）时按没有模块处理
		Map<String, Module> mainModules = new HashMap<String, Module>();
		if (moduleDir.isDirectory()) {
			// An empty map stands in for a missing directory, so a deployment with only the
			// runtime directory still starts.
			mainModules = new ScanModuleFile(moduleDir).getCacheFiles();
		} else {
			log.debug("主模块目录 [" + moduleDir.getPath() + "] 不存在");
		}

		Map<String, Module> extendModules = new HashMap<String, Module>();
		if (extendDir.isDirectory()) {
			extendModules = new ScanExtendFile(extendDir).getCacheFiles();
		} else {
			log.debug("扩展模块目录 [" + extendDir.getPath() + "] 不存在");
		}

		// 合并到运行目录，初始化子模块并装载数据资源映射
		new ModuleHandle(mainModules, extendModules).start();

		// Marked before the watcher is registered, so a failure in addWacth still leaves the
		// framework counted as started.
		inited = true;

		// 两个源目录都存在时才监听文件变化
		if (moduleDir.isDirectory() && extendDir.isDirectory()) {
			// The watcher is registered only when both source directories exist; with either one
			// missing, changes are not picked up.
			new ModuleNotifyFile().addWacth();
			log.debug("已开始监听模块文件的变化");
		} else {
			log.debug("模块源目录不完整，不监听模块文件的变化");
		}
	}
}
