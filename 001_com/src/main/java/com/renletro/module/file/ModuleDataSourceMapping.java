/*
 * Builds a static registry of data source mappings for each module from XML files and looks them
 * up by module and data source name. loadMapping(String) treats each entry under the runtime
 * directory as a module, gives it a map in moduleDs, and passes its mappings entry to scan. scan
 * recurses through subdirectories and hands each file to loadMapping(File, Map), which parses only
 * .xml files with a DSMappingHandler that fills that module's map. getDs reads the same shared
 * moduleDs, so it only finds entries after loadMapping has run.
 */
package com.renletro.module.file;

import com.renletro.framework.core.DSMappingHandler;
import com.renletro.framework.core.DataSourceMapping;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*******************************************************************************
 * 描述: 数据库源映射信息
 * 
 */

public class ModuleDataSourceMapping {

	private static Log log = LogFactory.getLog(ModuleDataSourceMapping.class);

	/**
	 * Filled by loadMapping and read by getDs; a module whose mappings yielded nothing still has
	 * an entry here, holding an empty map.
	 */
	public static Map<String, Map<String, DataSourceMapping>> moduleDs = new HashMap<String, Map<String, DataSourceMapping>>(); // 模块资源处理器，Key：模块名称;Value:数据库字典

	public static Map<Integer, String> wacthIdForModule = new HashMap<Integer, String>(); // 系统监听标识映射表,格式：<watchId,模块名称>

	public static final String MAPPING_DIR_NAME = "mappings";

	/**
	 * 装载模块资源处理器
	 */
	public static void loadMapping(String runtimeDir) throws Exception {
		// Every entry under runtimeDir is treated as a module, even a plain file. If runtimeDir is
		// missing or unreadable, an exception naming the directory is thrown.
		File runtimeFile = new File(runtimeDir);
		File[] moduleFiles = runtimeFile.listFiles();
		if (moduleFiles == null) {
			throw new Exception("运行目录[" + runtimeDir + "]不存在或不可读");
		}

		/**
		 * 1.遍历各模块目录
		 */
		for (File moduleFile : moduleFiles) {

			String moduleName = moduleFile.getName(); // 获取模块名称
			/**
			 * 1.1 初始化资源字典
			 */
			if (moduleDs.get(moduleName) == null) {
				// The map is created only when absent, so loading again reuses the existing map
				// and parses into it rather than starting empty.
				moduleDs.put(moduleName,
						new HashMap<String, DataSourceMapping>());
			}
			/**
			 * 1.2 装载资源字典
			 */
			File mappingFile = new File(moduleFile, MAPPING_DIR_NAME);
			// Without a mappings entry the module keeps its empty map, so getDs reports the ds as
			// missing rather than the module.
			if (mappingFile.exists()) {
				scan(mappingFile, moduleDs.get(moduleName));
			}
		}
	}

	public static void loadMapping(File file, Map<String, DataSourceMapping> dsMap)
			throws Exception {
		// The suffix check ignores case, so a.XML is parsed, while any other file is skipped with
		// no log or error.
		if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) { // 解析文件
			log.debug("装置数据资源配置：" + file.getName());
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// 禁止解析外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = factory.newSAXParser();
				// The handler writes straight into dsMap, so entries from earlier files of the
				// same module, or parsed before a failure, stay in the map.
				DSMappingHandler handler = new DSMappingHandler(dsMap);
				parser.parse(file, handler);
			} catch (Exception e) {
				log.error("装置数据资源配置：" + file.getName() + "出错");
				// Rethrowing aborts the whole load, so files and modules not yet visited are never
				// parsed.
				throw e;
			}
		}
	}

	/**
	 * 描述:扫描加载文件中map
	 */
	private static void scan(File file, Map<String, DataSourceMapping> dsMap)
			throws Exception {
		if (file.isFile()) { // 解析文件
			loadMapping(file, dsMap);
			return;
		}

		// Directories are walked depth first; files are visited in listFiles order, which the
		// platform does not fix.
		for (File tempFile : file.listFiles()) {
			if (tempFile.isFile()) { // 解析文件
				loadMapping(tempFile, dsMap);
			} else {
				scan(tempFile, dsMap);
			}
		}
	}

	/**
	 * 描述:获取当前模块对应的指定的ds
	 */
	public static DataSourceMapping getDs(String moduleName, String dsName)
			throws Exception {
		// 判断该模块是否存在
		if (moduleDs.get(moduleName) == null) {
			throw new Exception("系统不存在模块[" + moduleName + "]");
		}
		// 判断指定的ds是否存在
		if (moduleDs.get(moduleName).get(dsName) == null) {
			throw new Exception("数据资源[" + dsName + "]不存在模块[" + moduleName + "]中");
		}
		return moduleDs.get(moduleName).get(dsName);
	}

	/**
	 * Loads from a fixed local runtime directory and prints how many module entries were
	 * registered.
	 */
	public static void main(String[] arg) throws Exception {
		ModuleDataSourceMapping
				.loadMapping("D:\\dev\\ideaWorkSpace\\RDCP\\WebRoot\\WEB-INF\\runtime");

		System.out.println(ModuleDataSourceMapping.moduleDs.size());
	}
}
