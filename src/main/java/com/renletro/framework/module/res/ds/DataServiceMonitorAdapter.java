/*
 * Loads data-source mapping XML files for each module into a shared static cache that data service
 * lookups read. Each adapter creates a synchronised map for its module, passes it to a
 * DSMappingHandler and publishes it under the module path. fileModified then parses a changed file
 * with that handler.
 */
package com.renletro.framework.module.res.ds;

import com.renletro.foundation.file.FileMonitorAdapter;
import com.renletro.framework.core.DSMappingHandler;
import com.renletro.framework.core.DataSourceMapping;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataServiceMonitorAdapter implements FileMonitorAdapter {
	/**
	 * Maps each module path to that module's id-to-mapping map; a second adapter for the same
	 * module replaces the earlier map.
	 */
	private static Map<String, Map<String, DataSourceMapping>> DS_CACHE = Collections.synchronizedMap(new HashMap<String, Map<String, DataSourceMapping>>());

	public static DataSourceMapping getDSMapping(String modulePath, String id) {
		Map<String, DataSourceMapping> mappings = DS_CACHE.get(modulePath);
		// Returns null when the module has no adapter or the id is absent.
		return mappings == null ? null : mappings.get(id);
	}

	private Log log = LogFactory.getLog(this.getClass());
	private DSMappingHandler handler = null;
	
	public DataServiceMonitorAdapter(String modulePath){
		Map<String, DataSourceMapping> cache = Collections.synchronizedMap(new HashMap<String, DataSourceMapping>());
		this.handler = new DSMappingHandler(cache);
		DS_CACHE.put(modulePath,cache);
	}

	@Override
	public void fileModified(File file) {
		try {
			log.debug("加载模块DS配置：" + file.getName());
			// Parses on one adapter are serialised on its handler, so two changes to the same
			// module's files never feed the handler at once.
			synchronized (handler) {
				if ((file == null) || (!file.exists()) || (!file.isFile())) {
					return;
				}
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// 禁止解析外部实体
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				spf.newSAXParser().parse(file, this.handler);
			}
		} catch (Exception ex) {
			// Any failure, including a parse error, is only logged and is not passed on to the
			// caller.
			log.error("加载DS配置失败：" + file.getAbsolutePath(), ex);
		}
	}
}
