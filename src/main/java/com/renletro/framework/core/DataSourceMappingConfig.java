/*
 * Static registry that resolves a data source code to its mapping. getDSMapping tries the
 * per-system cache first, then the registered adapter (caching its result per system when the
 * adapter allows), then the global mappings. The global mappings are filled by parsing XML files
 * with one shared SAX handler.
 */
package com.renletro.framework.core;

import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

public class DataSourceMappingConfig {
	/**
	 * Only loadMapping synchronizes on this lock; lookups and removals do not.
	 */
	private static final Object lock = new Object();
	private static Map<String, DataSourceMapping> GlobalMappings = new StringHashMap<DataSourceMapping>(); //全局数据源
	private static Map<String, Map<String, DataSourceMapping>> SystemMappings = new StringHashMap<Map<String, DataSourceMapping>>(); //保存各个系统编码下的私有数据源的Map
	private static IDataSourceConfigAdapter configAdapter = null;

	/**
	 * The handler is given GlobalMappings, the same map that getAllDS and the fallback lookup
	 * read.
	 */
	private static DSMappingHandler handler = new DSMappingHandler(GlobalMappings);

	/**
	 * 移除指定数据源配置
	 * @param sysCode 数据源所在系统代码
	 * @param code 数据源代码，为空时移除该系统下的所有数据源
	 */
	public static void removeDSMapping(String sysCode, String code) {
		// An empty code drops the system's whole cache, so later lookups go back to the adapter.
		if(StringUtil.isNull(code)) {
			SystemMappings.remove(sysCode);
		} else {
			Map<String, DataSourceMapping> sysDSMap = SystemMappings.get(sysCode);
			if(sysDSMap != null) {
				sysDSMap.remove(code);
			}
		}
	}
	
	/**
	 * 获取指定的数据源配置
	 * @param sysCode 所属系统代码，为空时为当前系统
	 * @param code String 数据源标示
	 * @return 数据源配置
	 */
	public static DataSourceMapping getDSMapping(String sysCode, String code) {
		// An empty system code means the current application's system.
		sysCode = StringUtil.isNull(sysCode) ? ApplicationManager.getSystemCode() : sysCode;
		
		Map<String, DataSourceMapping> sysDSMap = SystemMappings.get(sysCode);
		if(sysDSMap != null && sysDSMap.containsKey(code)) {
			return sysDSMap.get(code);
		}

		if(configAdapter != null) {
			DataSourceMapping ds = configAdapter.getMapping(sysCode, code);
			//如果配置适配器提供数据，并且可缓存
			if(ds != null) {
				// Results from an adapter that does not cache are fetched again on every call.
				if(configAdapter.isCache()) {

					if(sysDSMap == null) {//如果还没有创建该系统的数据源映射列表
						sysDSMap = new StringHashMap<DataSourceMapping>();
						SystemMappings.put(sysCode, sysDSMap);
					}
					
					sysDSMap.put(code, ds);
				}
				return ds;
			}
		}
		// The global fallback ignores the system code.
		return GlobalMappings.get(code);
	}

	/**
	 * 注册数据源配置适配器
	 * @param adapter 数据源配置适配器
	 */
	static void registerConfigAdapter(IDataSourceConfigAdapter adapter) {
		configAdapter = adapter;
	}

	/**
	 * 获取所有的数据源代码 
	 * @return 数据源代码集合
	 */
	public static String[] getAllDS() {
		// Lists only the global codes, not cached or adapter-supplied ones.
		return GlobalMappings.keySet().toArray(
				new String[GlobalMappings.size()]);
	}

	/**
	 * 加载数据源配置
	 * @param dir 配置文件所在目录
	 * @param file 数据源配置文件名称
	 * @throws Exception
	 */
	public static void loadMapping(String dir, String file) throws Exception {
		File f = new File(dir, file);
		loadMapping(f);
	}
	
	/**
	 * 加载数据源配置
	 * @param file 数据源配置文件
	 * @throws Exception
	 */
	public static void loadMapping(File file) throws Exception {
		synchronized (lock) {
			// A missing path, or a path that is not a regular file, is silently ignored.
			if(file == null || !file.exists() || !file.isFile()) {
				return;
			}
			SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
		}
	}
	
	public static void main(String[] args) throws Exception {
		DataSourceMappingConfig.loadMapping("E:/Work/Demo/Project/App/Main/WebContent/WEB-INF/mappings/service/sms",
				"M_SMS.xml");
		
		DataSourceMapping dsm = GlobalMappings.get("DS_SMS_UP");
		System.out.println(ToString.bean(dsm));
	}

}
