/*
 * Holds the module framework's configuration as a lazily created singleton parsed from an XML
 * deployment file under the root directory. getInstance(rootDir, fileName) must run first;
 * getInstance() then returns the same object and throws if it was never created. Parsing records
 * the main version, a version per extended module and each module's src path, and the getters
 * derive versions and directory paths from these values and rootDir. The static convertPath turns
 * a module URL into a resource location through ResourceTypeFactory and returns any other path
 * unchanged.
 */
package com.renletro.module;

import com.renletro.framework.core.Constants;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.module.res.IResourceType;
import com.renletro.framework.module.res.ResourceTypeFactory;
import com.renletro.framework.module.runtime.ModuleURL;
import com.renletro.module.bean.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*******************************************************************************
 * 描述: 模块管理框架系统配置
 */
public class ModuleConfig {
	private Log log = LogFactory.getLog(getClass());

	private final String MODULE_DIR_NAME = "modules";
	private final String EXTEND_DIR_NAME = "extends";

	/**
	 * Key main, or the module attribute of an extend element, mapped to that element's version
	 * attribute.
	 */
	private Map<String, String> moduleParam = new HashMap<String, String>();
	/**
	 * src attribute of each module element, kept in document order.
	 */
	private List<String> modulePath = new ArrayList<String>();
	private String rootDir;
	private static ModuleConfig _config;
	public static Map<String, Module> mainModules = new HashMap<String, Module>();
	public static Map<String, Module> extendModules = new HashMap<String, Module>();
	public static Map<String, Module> runtimeModules = new HashMap<String, Module>();
	public static final String MODULE_CONFIG_EXTENSION = ".cfg.xml"; // 模块配置文件的扩展名

	private ModuleConfig(String rootDir, String fileName) throws Exception {
		this.rootDir = rootDir;

		/**
		 * 分析配置文件
		 */
		File _configFile = new File(rootDir, fileName);
		// A missing file still yields a cached instance, with empty moduleParam, so getMainModule
		// returns null.
		if (!_configFile.exists() || !_configFile.isFile()) { // 如果模块的部署配置文件不存在
			return;
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		parser.parse(_configFile, new ConfigHandler());

	}

	private class ConfigHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Matching uses qName, so an element written with a namespace prefix does not match
			// these names.
			if ("main".equals(qName)) {
				moduleParam.put("main", attributes.getValue("version"));
			}
			if ("extend".equals(qName)) {
				// A later extend for the same module overwrites the version stored by an earlier
				// one.
				moduleParam.put(attributes.getValue("module"),
						attributes.getValue("version"));
			}
			if ("module".equals(qName)) {
				modulePath.add(attributes.getValue("src"));
			}
		}
	}

	/**
	 * 获取模块框架配置信息
	 */
	public static ModuleConfig getInstance(String rootDir, String fileName)
			throws Exception {
		// Only the first call builds the instance; arguments given to later calls are ignored.
		if (_config == null) {
			_config = new ModuleConfig(rootDir, fileName);
		}
		return _config;
	}

	public static ModuleConfig getInstance() {
		if (_config == null) {
			// Thrown unchecked, so callers of the no-argument getInstance do not have to declare
			// it.
			throw new RuntimeException("模块管理框架还没有初始化，请重新启动项目");
		}
		return _config;
	}

	/**
	 * 获取主模块的版本
	 */
	public String getMainModule() {
		return moduleParam.get("main");
	}

	/**
	 * 获取指定模块的版本,如果模块没有指定版本，将返回主模块版本。
	 */
	public String getExtendModule(String moduleName) {
		// With main=v1 and menu=v2 stored, menu gives v2 while report, having no entry, gives v1.
		String value = moduleParam.get(moduleName);
		if (value == null) {
			value = getMainModule();
		}
		return value;
	}

	/**
	 * 获取模块框架存放路径
	 */
	public String getModulePath() {
		// Built from the singleton's rootDir, so rootDir /app gives /app/modules on a system whose
		// separator is /.
		return _config.rootDir + File.separator + MODULE_DIR_NAME;
	}

	/**
	 * 获取系模块扩展路径
	 */
	public String getExtendPath() {
		return _config.rootDir + File.separator + EXTEND_DIR_NAME;
	}

	/**
	 * 获取项目的根目录
	 */
	public String getRootDir() {
		return _config.rootDir;
	}

	/**
	 * 获取模块的分发目录
	 */
	public String getRuntimeDir() {
		// The subdirectory comes from module_runtime_dir and defaults to WEB-INF/runtime, so
		// web root "/app" gives "/app/WEB-INF/runtime", where ModuleFilter forwards to. That
		// default keeps its forward slash on every platform.
		return Constants.getWebRoot()
				+ File.separator
				+ FrameworkConfig.getInstance().getParam("module_runtime_dir",
						"WEB-INF/runtime");
	}

	public static String convertPath(String modulePath) {
		if (modulePath == null) {
			return null;
		}
		ModuleURL url = new ModuleURL(modulePath);
		// A path that is not a module URL, or whose resource type is unregistered, is returned as
		// given.
		if (!url.isModuleUrl()) {
			return modulePath;
		}
		IResourceType type = ResourceTypeFactory.get(url.getResourceType());
		if (type == null) {
			return modulePath;
		}
		return type.getResourceLocation(url);
	}

	/**
	 * Initialises from a fixed local root and prints the versions, derived directories and the
	 * conversion of two module paths.
	 */
	public static void main(String[] arg) throws Exception {

		ModuleConfig config = ModuleConfig
				.getInstance(
						"E:\\Work\\Vendor\\SVN\\RDCP\\branches\\Source\\RDCP\\WebRoot",
						"module.config.xml");
		System.out.println(config.getMainModule());
		System.out.println(config.getExtendModule("menu"));
		System.out.println(config.getModulePath());
		System.out.println(config.getExtendPath());
		System.out.println(convertPath("!menu/querys/Q_MENU.xml"));
		System.out.println(convertPath("/!menu/querys/Q_MENU.xml"));
	}
}
