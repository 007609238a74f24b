/*
 * Copies the rows of one table from the current connection into the database of a business-system
 * profile. synchronizeData first checks that the profile has a default entry in rdc_sys_dbconfig,
 * then runs the caller's delete SQL in the target, then hands off to synchronTable. synchronTable
 * builds an insert statement once per table name from the table's column metadata and INSERT_FTL.
 * It reads the source rows through synchronizeDataResultSetHandler and replays each row as an
 * insert inside one target transaction. The generated inserts are cached in a static map that all
 * calls share.
 */
package com.renletro.rdcp.install.common;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.ResultSetUtil;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.entity.RDCCfgData;
import com.renletro.rdcp.entity.RDCVersionTableColumnInfo;
import com.renletro.rdcp.entity.RDCVersionTableInfo;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.synchronize.AbstractSyncTableHandler;
import com.renletro.rdcp.system.DBconfigLoader;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对于数据表中Blob、Clob类型字段的导入导出封装
 */
public class ClobDataHelper{
	
    /**
     * Insert SQL cache, keyed by table name only, so one statement is reused for every profile and
     * entries are never removed. It is reached only through the synchronized synchronizeData,
     * which serializes access to the HashMap.
     */
    private static Map<String, String> SQLS = new HashMap<String, String>();
	
    /**
     * FreeMarker template. idx puts a comma before every column but the first, and &gt; stands for
     * > inside the tag. Date columns get to_date(to_char(?)), other columns a bare ?. Example:
     * table T(A, B date) gives insert into T ( A , B ) values ( ? , to_date(to_char(?,...),...) ).
     */
    public static final String INSERT_FTL = "insert into ${table.table_Name} ( "
                                        + " <#assign idx=0/> "
                                        + " <#list table.columns as i> "
                                        + " <#if idx&gt;0>,</#if>"
                                        + " ${i.column_Name!}"
                                        + " <#assign idx=idx+1/> "
                                        + " </#list>"
                                        + " ) values"
                                        + " ( "
                                        + " <#assign idx=0/> "
                                        + " <#list table.columns as j> "
                                        + " <#if idx&gt;0>,</#if> "
                                        + " <#if j.isDate == true> "
                                        + " to_date(to_char(?,'yyyy-mm-dd hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') "
                                        + " <#else>"
                                        + " ? "
                                        + " </#if> " 
                                        + " <#assign idx=idx+1/> "
                                        + " </#list>" 
                                        + " )";
 
 

    /**
     * 同步数据
     * @param tablename 表名称
     * @param property where字段
     * @param syscode 系统编码
     * @param params 参数
     * @throws Exception     
     */
    public static synchronized void synchronizeData(String tablename, AbstractSyncTableHandler.WhereProperty property,String syscode, Map<String, Object> params) throws Exception{
    	if(StringUtil.isNull(syscode)){
    		throw new Exception("[同步数据出错！必须传入系统编码!]");
    	}else{
    		// The profile must have a row with default_flag = 1, and a blank result rejects the
    		// call before any data is touched.
    		String s = QueryRunner.queryResultSet(
    				"select t.sys_code from rdc_sys_dbconfig t where t.sys_code = ? and default_flag = 1", 
    				new Object[] {syscode}, QueryRunner.STRING_RESULT_HANDLER);
    		if(StringUtil.isNull(s)){
    			throw new Exception("[导出配置的业务系统配置必须存在！]");
    		}
    	}
    	// The delete runs against the target profile in its own transaction, so the table is
    	// cleared before the inserts begin, and the profile is reset to null afterwards.
    	DBManager.setProfile(syscode);
    	DBManager.beginTransaction();
    	try{
    		QueryRunner.update(property.getDeleteSql());
    	}catch (Exception e) {
    		System.out.println("[清空目标表" + tablename + "数据出错:]" + e.toString());
    		DBManager.rollBackTransaction();
    		throw e;
		} finally{
			DBManager.commitTransaction();
			DBManager.setProfile(null);
		}
    	// This is called with the profile reset to null, so its reads use DBManager's connection
    	// without a profile.
    	synchronTable(tablename,property,syscode,params);
    }
    
    

	private static void synchronTable(String tablename, AbstractSyncTableHandler.WhereProperty property, String syscode,Map<String,Object> params)throws Exception {
		String sql = SQLS.get(tablename);
		if (StringUtil.isNull(sql)) {// 说明此表尚未生成插入语句
			// 获得一个查询单条数据的查询
			RDCVersionTableInfo tableInfo = new RDCVersionTableInfo();
			// rownum<2 limits the probe to one row, and the handler reads only metadata and never
			// calls rs.next(), so the column list comes from ResultSetMetaData alone.
			tableInfo  = QueryRunner.queryResultSet("select * from " + tablename+ " where rownum<2",
					new ResultSetHandler<RDCVersionTableInfo>() {
						@Override
						public RDCVersionTableInfo handle(ResultSet rs)
								throws Exception {
							RDCVersionTableInfo table = new RDCVersionTableInfo();
							ResultSetMetaData rsmd = rs.getMetaData();
							int length = rsmd.getColumnCount();
							RDCVersionTableColumnInfo[] columns = new RDCVersionTableColumnInfo[length];
							for (int i = 0; i < length; i++) {
								RDCVersionTableColumnInfo column = new RDCVersionTableColumnInfo();
								// Only Types.DATE marks a column as a date, so other types such as
								// TIMESTAMP get a bare ? in the template.
								if (rsmd.getColumnType(i + 1) == Types.DATE) {
									column.setColumn_Name(rsmd.getColumnName(i + 1));
									column.setDate(true);
								} else {
									column.setColumn_Name(rsmd.getColumnName(i + 1));
									column.setDate(false);
								}
								columns[i] = column;
							}
							table.setColumns(columns);
							return table;
						}
					});
			// The name is set after the probe because the handler returns a fresh
			// RDCVersionTableInfo that replaces the one created above.
			tableInfo.setTable_Name(tablename);
			sql = FreeMarkerUtil.process(INSERT_FTL,
					ParamHelper.create(new String[]{"table"}, new Object[]{tableInfo}));
			// 缓存下生成的SQL语句
			SQLS.put(tablename, sql);
		}
		
		// 利用SQL语句进行生成数据
		synchronizeDataResultSetHandler handler = new synchronizeDataResultSetHandler(sql);
		// property.getStr() is appended verbatim after the table name, with property.getParams()
		// bound to its placeholders, and every matching row is buffered in memory before any
		// insert runs.
		String sql1 = "select * from " + tablename + " " + property.getStr();
		QueryRunner.queryResultSet(sql1,property.getParams(), handler);
		
		//入库
		List<RDCCfgData> datas = handler.getDatas();
		try{
			// Every insert runs in one transaction on the target profile, and on failure the
			// exception is rethrown after the rollback.
			DBManager.setProfile(syscode);
			DBManager.beginTransaction();
	        for (RDCCfgData data : datas) {
	        	QueryRunner.update(data.getSql(), data.getParams());
	        }
		}catch (Exception e) {
			DBManager.rollBackTransaction();
			System.out.println("[同步当前配置数据出错:]" + e.toString());
			throw e;
		} finally{
			DBManager.commitTransaction();
			DBManager.setProfile(null);
		}
		// Clears the buffered rows once they have been written.
		datas.clear();
	}
	

    /**
     * 导出不含CLOB字段的表数据（尚未实现，总是抛出异常）
     * @param tablename 表名称
     * @throws Exception     
     */
    public static void exportNoClobData(String tablename, PackageContext cxt, String whereExpression,Object[] whereParams, Map<String, Object> params) throws Exception{
    	throw new Exception("导出CLOB类型字段还没有实现!");
    }
    /**
     * Its handle method throws for any result set, so nothing is exported through it.
     */
    private static class NoClobDataResultSetHandler implements ResultSetHandler{
    	private PackageContext zip;
		public NoClobDataResultSetHandler(PackageContext cxt) {
			zip = cxt;
		}
		@Override
		public Object handle(ResultSet rs) throws Exception {
			    throw new Exception("导出CLOB类型字段还没有实现!");
		} 
    }
    
    /**
     * Turns each row of the source select into an RDCCfgData that pairs the cached insert SQL with
     * the row's values in column order. Both the probe and the source read use select * on the
     * same table, so value i lines up with placeholder i.
     */
    private static class synchronizeDataResultSetHandler implements ResultSetHandler{

    	private String sql;
    	private List<RDCCfgData> datas;
    	
    	public synchronizeDataResultSetHandler(String sql){
    		this.sql = sql;
    		datas = new ArrayList<RDCCfgData>();
    	}
    	
		@Override
		public Object handle(ResultSet rs) throws Exception {
			ResultSetUtil util = new ResultSetUtil(rs);
			ResultSetMetaData rsmd = rs.getMetaData(); 
			int length = rsmd.getColumnCount();
			// Example: a row (1, 'x') becomes params [1, 'x'], bound to insert into T ( A , B )
			// values ( ? , ? ). An empty result leaves datas empty, and synchronTable then writes
			// nothing.
			while (rs.next()) {
        		Object[] params = new Object[length];
        		for(int i=0;i<length;i++){
        			params[i] = util.getColumn(i + 1);
        		}
        		RDCCfgData data = new RDCCfgData();
        		data.setParams(params);
        		data.setSql(sql);
        		datas.add(data);
        	}
			// The rows are passed back through getDatas, not through this return value.
			return null;
		}

		public List<RDCCfgData> getDatas() {
			return datas;
		}
    }
	    	
    /**
     * Loads the database configuration for one fixed system code and does nothing more.
     */
    public static void main(String[] args) throws Exception {
    	DBconfigLoader.loadDBconfig("CSYWXT");
    }
}
