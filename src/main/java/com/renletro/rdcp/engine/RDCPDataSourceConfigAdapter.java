/*
 * Supplies data source mappings and their parameters to the framework through
 * IDataSourceConfigAdapter, reading them with the Q_CFG_DATASOURCE.xml queries. In load-once mode
 * the formal system's mappings are kept in the shared static dsMap. loadAllDataSource fills that
 * map in full, and reloadDataSource and removeDataSource patch it, each under a lock on dsMap;
 * getMapping then answers from the map. Other systems, or any system when load-once is off, are
 * queried on every getMapping call. Every row passes through convert, which sets the mapping's
 * type and, for query-backed sources, its URL.
 */
package com.renletro.rdcp.engine;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.DataSourceMapping;
import com.renletro.framework.core.DataSourceParameter;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.IDataSourceConfigAdapter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RDCP数据源配置适配器，为基础框架提供数据源映射及其参数
 */
public class RDCPDataSourceConfigAdapter implements IDataSourceConfigAdapter {
	private static Log log = LogFactory.getLog(RDCPDataSourceConfigAdapter.class);
	/**
	 * Cache of the formal system's mappings keyed by mapping code; every read or write in this
	 * class synchronizes on the map itself.
	 */
	private static Map<String,DataSourceMapping> dsMap = new StringHashMap<DataSourceMapping>();
	/**
	 * Null until isLoadOnce first reads the configuration, then fixed for the life of the class.
	 */
	private static Boolean loadOnce = null;
	
	/**
	 * 装载所有的数据源的映射
	 * @throws Exception
	 */
	public static void loadAllDataSource() throws Exception {
		// With load-once off nothing is cached, so getMapping goes to the database instead.
		if(!isLoadOnce()){
			return;
		}
		CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_DATASOURCE.xml",
				"Q_LOAD_DATASOURCE",
				ParamHelper.create(new String[] { "sys_code" }, new Object[] { ApplicationManager.getFormalSystemCode() }),
				QueryContext.create(),
				new ResultSetHandler<DataSourceMapping>() {
					public DataSourceMapping handle(ResultSet rs) throws Exception { 		
						// The map is cleared and refilled inside one lock, so getMapping, which
						// locks on the same map, never sees it half loaded by this method.
						synchronized (dsMap) {
							dsMap.clear();
							ResultSetBeanConverter<DataSourceMapping> converter = new ResultSetBeanConverter<DataSourceMapping>(rs.getMetaData(), DataSourceMapping.class);
							while (rs.next()) {
								DataSourceMapping m = convert(rs, converter);
								dsMap.put(m.getCode(), m);
							}
							return null;
						}							
					}
				});
	}
	
	/**
	 * 从数据库重新装载数据源的配置信息
	 * @param sysCode 给定数据源所在的子系统
	 * @param code 给定数据源编码
	 */
	public static void reloadDataSource(String sysCode, String code) {
		// Only the formal system's mappings are cached; for any other system this call does
		// nothing.
		if(StringUtil.isEquals(sysCode, ApplicationManager.getFormalSystemCode(), true)){
			List<DataSourceMapping> dmList = loadDataSource(sysCode, new String[] { code });
			// A failed load leaves the cached entry as it was.
			if(dmList == null){
				return;
			}
			synchronized (dsMap) {
				// Every row is stored under the requested code, so if several rows come back the
				// last one stays; with no rows the old entry is kept.
				for(DataSourceMapping m:dmList){
					dsMap.remove(code);
					dsMap.put(code, m);
				}
			}			
		}
	}
	
	/**
	 * 在缓存集合中移除指定编码的数据源配置信息
	 * @param sysCode 给定数据源所在的子系统
	 * @param code 给定数据源编码
	 */
	public static void removeDataSource(String sysCode, String code) {
		if(StringUtil.isEquals(sysCode, ApplicationManager.getFormalSystemCode(), true)){
			synchronized (dsMap) {
				dsMap.remove(code);
			}
		}
	}
	
	/**
	 * 从数据库装载指定编码的数据源配置，失败时返回null
	 * @param systemCode
	 * @param code
	 * @return
	 */
	public static List<DataSourceMapping> loadDataSource(String systemCode, String[] code){
		final List<DataSourceMapping> dataSourceMappingList = new ArrayList<DataSourceMapping>();
		try{
		return CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_DATASOURCE.xml",
				"Q_LOAD_DATASOURCE",
				ParamHelper.create(new String[] { "sys_code", "code" }, new Object[] { systemCode, code }),
				QueryContext.create(),
				new ResultSetHandler<List<DataSourceMapping>>() {
					public List<DataSourceMapping> handle(ResultSet rs) throws Exception {
							while (rs.next()) {
								DataSourceMapping m = convert(rs, null);
								dataSourceMappingList.add(m);
							}
							return dataSourceMappingList;
					}
				});
		}catch(Exception ex){
			// Failure is logged only at debug level and reported to the caller as null, while a
			// query that matches nothing gives an empty list.
			if(log.isDebugEnabled()){
				log.debug("装载数据源配置失败", ex);
			}
		}
		return null;
	}
	/**
	 * On the cached path a code missing from dsMap returns null with no database lookup; on the
	 * other path the database is queried each time and the first row is taken, or null when the
	 * load fails or finds nothing.
	 */
	public DataSourceMapping getMapping(String systemCode, String code) {		
		if(StringUtil.isEquals(systemCode, ApplicationManager.getFormalSystemCode(), true) && isLoadOnce()){
			synchronized(dsMap){
				return dsMap.get(code);
			}
		}else{
			List<DataSourceMapping> dmList = loadDataSource(systemCode, new String[] { code });
			if(dmList != null && dmList.size() > 0){
				return dmList.get(0);
			}			
		}
		return null;
	}

	/**
	 * 执行数据转换
	 * @param rs
	 * @param converter
	 * @return
	 * @throws Exception
	 */
	private static DataSourceMapping convert(ResultSet rs, ResultSetBeanConverter<DataSourceMapping> converter) throws Exception{
			DataSourceMapping dsMapping = new DataSourceMapping();
			// loadDataSource passes null, so a converter is built from the metadata for each row;
			// loadAllDataSource reuses one converter.
			if(converter == null){
				converter = new ResultSetBeanConverter<DataSourceMapping>(rs.getMetaData(), DataSourceMapping.class);
			}		
			converter.convert(rs, dsMapping);
			// SOURCE_TYPE 1 marks a file source and 2 a common-query source whose URL is built
			// from QUERY_CODE, e.g. QUERY_CODE Q1 gives /_rdcpCommonQuery.action?_queryCode=Q1.
			// Any other value, including the 0 that getInt returns for SQL NULL, becomes a url
			// source that keeps the converted source.
			switch(rs.getInt("SOURCE_TYPE")){
			case 1:
				dsMapping.setType("file");
				break;
			case 2:
				dsMapping.setType("url");
				dsMapping.setSource(new StringBuilder("/_rdcpCommonQuery.action?_queryCode=").append(rs.getString("QUERY_CODE")).toString());
				break;
			default:
				dsMapping.setType("url");
			}
			return dsMapping;	
	}
	
	public List<DataSourceParameter> getParams(String systemCode, String code) {
		try{
			return CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_DATASOURCE.xml",
					"Q_LOAD_DATASOURCE_PARAM",
					ParamHelper.create(new String[] { "sys_code", "code" }, new Object[] { systemCode, code }),
					QueryContext.create(),
					new BeanListHandler<DataSourceParameter>(DataSourceParameter.class));
		}catch(Exception ex){
			// Unlike loadDataSource, failure is logged as an error and yields an empty list, never
			// null.
			log.error("装载数据源参数失败", ex);
			return new ArrayList<DataSourceParameter>();
		}
	}
	private static boolean isLoadOnce(){
		if(loadOnce == null){
			// Any value other than true, ignoring case, turns load-once off; the parameter
			// defaults to true.
			loadOnce = FrameworkConfig.getInstance().getParam("rdcp-ds-load-once", "true").equalsIgnoreCase("true");
		}
		return loadOnce;
	}
	public boolean isCache() {
		return false;
	}

	/**
	 * Returns the live cache map; callers that change it should lock on it as the methods above
	 * do.
	 */
	public static Map<String, DataSourceMapping> getDsMap() {
		return dsMap;
	}
}
