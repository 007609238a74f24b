/*
 * Lists the table entries of the sync configuration read by SynchonizedTableParser and runs
 * synchronisation for requested tables. Each requested name is matched against an entry's "code",
 * the class named by its "handler" is created by reflection and cast to ISynchronizedTableHandler,
 * and the handler receives the ids plus the entry's "colname" parameter. Each run returns a
 * SyncTableResult, and its trace text is kept in the message field, which trace() returns after a
 * sync call.
 */
package com.renletro.rdcp.install;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.rdcp.install.SynchonizedTableParser.SyncConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @clazz
 * <dl>
 * <dt>文件路径: com.renletro.rdcp.install.SyncTableHelper<dt>
 * <dd>负责表同步数据。<dd>
 * </dl>
 */
public class SyncTableHelper {

	public SyncTableHelper() {
	}
	
	public List<Map<String,Object>> getSynchronizeTableList() throws Exception{
		try{
			// The configuration is parsed again on every call, and any parse failure is reported
			// only as the fixed message below.
			SyncConfiguration configuration = SynchonizedTableParser.parse(false);
			return configuration.getTables();
		}catch(Exception err){
			throw new Exception("解析同步配置sychtables.xml出错!");
		}
	}

	public void syncTables(String syscode, List<String> tablenames,
			Map<String, List<Long>> tableObject, int isCurrunt,Map<String,Object> params) throws Exception {
		
		try{
			SyncConfiguration configuration = SynchonizedTableParser.parse(true);
			List<Map<String,Object>> tables = configuration.getTables();
			
			// The loop has no break after a match, so a name matching several configuration
			// entries runs every matching handler.
			for(int i = 0 ; i < tablenames.size();i++)
			{
				for(Map<String,Object> table : tables)
				{
					if(table.get("code").equals(tablenames.get(i)))
					{
						
						try{
							ISynchronizedTableHandler syncHandler = (ISynchronizedTableHandler)Class.forName((String)table.get("handler")).newInstance();
							Map<String,Object> tableparam = (Map<String,Object>)table.get("param");
							List<Long> objIds = tableObject.get(tablenames.get(i));
							long[] longs = null;
							// A null id list is passed on as a null array; a null element inside
							// the list would fail while unboxing.
							if(objIds!=null){
								longs = new long[objIds.size()];
								for(int s = 0; s< objIds.size();s++){
									longs[s] = objIds.get(s);
								}
							}
							
							SyncTableResult result = this.syncTable(syscode,tablenames.get(i), longs, isCurrunt,syncHandler,tableparam,params);
							// If a handler reports EXCEPTION (1) and the configuration's break
							// flag is set, the remaining tables are skipped and that failing
							// result's trace is not added to message.
							if(result.result==1&&configuration.isBreak()){
								return;
							}else{
								// Appends and never clears here, so repeated calls on one instance
								// keep growing message, while the single-table syncTable
								// overwrites it.
								message = (message == null ? "" : message) + result.trace();
							}
						}catch(Exception err)
						{
							throw new Exception("实例化同步处理器出错:"+err.toString());
						}
						
					}
				}	
			}
			
		}catch(Exception err){
			throw new Exception("解析同步配置synctables.xml出错!");
		}
		
	}

	private SyncTableResult syncTable(String syscode, String tablename,
			long[] objIds, int currunt, ISynchronizedTableHandler syncHandler,
			Map<String, Object> tableparam,Map<String,Object> params) {
		// The handler receives exactly three entries: colname, objIds (possibly null) and
		// isCurruntConfig.
		Map<String,Object> message = ParamHelper.create(new String[0], new Object[0]);

		String ObjColName = (String)tableparam.get("colname");

		message.put("colname",ObjColName);
		message.put("objIds",objIds);
		message.put("isCurruntConfig", currunt);
		
		return syncHandler.sync(tablename, syscode, message);
	}
	
	public void syncTable(String syscode, String tablename,
			long objIds, int currunt,Map<String,Object> params) throws Exception {
		// Wraps the single id in a one-element list, e.g. 42 becomes [42], and delegates to the
		// list overload.
		List<Long> list = new ArrayList<Long>();
		list.add(objIds);
		syncTable(syscode,tablename,list,currunt,params);
	}	
	public void syncTable(String syscode, String tablename,
			List<Long> objIds, int currunt,Map<String,Object> params) throws Exception {
		
		try{
			SyncConfiguration configuration = SynchonizedTableParser.parse(true);
			List<Map<String,Object>> tables = configuration.getTables();
			
			for(Map<String,Object> table : tables)
			{
				if(table.get("code").equals(tablename))
				{
					try{
						ISynchronizedTableHandler syncHandler = (ISynchronizedTableHandler)Class.forName((String)table.get("handler")).newInstance();
						Map<String,Object> tableparam = (Map<String,Object>)table.get("param");
						long[] longs = null;
						if(objIds!=null){
							longs = new long[objIds.size()];
							for(int s = 0; s< objIds.size();s++){
								longs[s] = objIds.get(s);
							}
						}
						SyncTableResult result = this.syncTable(syscode,tablename, longs, currunt,syncHandler,tableparam,params);
						message =result.trace();
						// Stops at the first entry whose code matches, unlike syncTables.
						break;
					}catch(Exception err){
						throw new Exception("实例化同步处理器出错:"+err.toString());
					}	
				}
			}		
		}catch(Exception err){
			throw new Exception("解析同步配置synctables.xml出错!");
		}
		
	}

	private String message;

	/**
	 * 
	 * @method describe:返回消息
	 */
	public String trace() {
		return message;
	}
	
	/**
	 * @clazz 
	 * <dl>
	 * <dd>同步表结果信息类。<dd>
	 * </dl>
	 */
	public static class SyncTableResult{

		public final static int SUCCESS = 0;
		public final static int EXCEPTION = 1;
		
		/**
		 * Starts as 0, which is SUCCESS, until record() is called.
		 */
		public int result;
		/**
		 * 同步表名。 
		 */
		private String tablename;
		/**
		 * 同步中出现的警告信息。
		 */
		private List<String> exceptions;
		
		public SyncTableResult(String tablename) {
			this.exceptions = new ArrayList<String>();
			this.tablename = tablename;
		}
		/**
		 * 
		 * @Method record:记录错误信息
		 * 
		 */
		public void record(String exception){
			// One recorded warning marks the whole result as failed.
			this.result = SyncTableResult.EXCEPTION;
			exceptions.add(exception);
		}
		public String trace() {
			String trace="";
			if(result == SUCCESS)
			{
				trace ="同步"+tablename+"执行成功";
			}else if(result == EXCEPTION)
			{
				for(String exception : exceptions){
					// Each warning is followed by a space, e.g. ["a","b"] gives "a b ".
					trace +=exception+" ";
				}
			}
			return trace;
			
		}
	}
}
