/*
 * Exports a business system's table designs as replayable SQL into 業务系统表结构数据.sql. packageApp runs
 * two queries filtered by syscode: one over rdc_des_table, and one joining rdc_des_table_column to
 * it. Each ResultSet goes to an inner handler, which renders every row as an insert into the
 * matching _temp table. Both handlers write to the same open entry, so all table inserts come
 * before all column inserts. Each record is a length prefix followed by the SQL bytes. The
 * returned detail item binds that file to DbStructsDataInstallHandler.
 */
package com.renletro.rdcp.install.packageHandler;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.install.AbstractPackageHandler;
import com.renletro.rdcp.install.ByteHelper;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.entry.DetailListItemContent;
import com.renletro.rdcp.install.installHandler.DbStructsDataInstallHandler;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbStructsDataPackageHandler extends AbstractPackageHandler{
	
	public String getHandlerName(){
		return "业务系统表结构";
	}
	
	public List<DetailListItemContent> packageApp(PackageContext zip ,Map params) {
		zip.setToPackage("业务系统表结构数据.sql");

		// 打包rdc_des_table
		try{
			// A failure here is recorded on result and packaging goes on to the column query.
			QueryRunner.queryResultSet("select id,sys_code,code,name from rdc_des_table t where sys_code = ?", new Object[]{params.get("syscode")}, new rdcTableResultSetHandler(zip));
		}catch(Exception e){
			result.setException("[获取表结构时出错:]" + e.toString());
		}
		
		// 打包rdc_des_table_column
		try{
			QueryRunner.queryResultSet("select tc.id,tc.table_id,tc.code,tc.name,tc.type,tc.length,tc.precision,tc.key_flag,tc.null_flag,tc.default_value,tc.note from rdc_des_table_column tc,rdc_des_table t where t.id = tc.table_id and t.sys_code= ?" , new Object[]{params.get("syscode")}, new rdcFieldResultSetHandler(zip));
		}catch(Exception e){
			result.setException("[获取表结构时出错:]" + e.toString());
		}
		
		zip.flush();
		List<DetailListItemContent> listResult = new ArrayList<DetailListItemContent>();
		DetailListItemContent content = new DetailListItemContent();
		content.putInstallHandlerInfo(new DbStructsDataInstallHandler());
		content.addRef_file("业务系统表结构数据.sql");
		listResult.add(content);
		return listResult;
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSqlValue(String value){
		// Doubles each single quote so the value stays inside its quoted literal, for example
		// O'Brien becomes O''Brien. Null passes through unchanged and is left to the template's !
		// defaults.
		if(value == null){
			return null;
		}
		return value.replace("'", "''");
	}
	
	/**
	 * 打包rdc_des_table
	 * 
	 */
	private class rdcTableResultSetHandler implements ResultSetHandler{
		
		public PackageContext zip;
		public rdcTableResultSetHandler(PackageContext zip) {
			this.zip = zip;
		}
		
		/**
		 * Columns are read by position, so this order must match the select list in packageApp:
		 * id, sys_code, code, name.
		 */
		public Object handle(ResultSet rs) throws Exception {
			// The ! marks make FreeMarker render an empty string for a null code or name. id and
			// sys_code carry no default.
			String _ftl = "insert into rdc_des_table_temp (id,sys_code,code,name) values (" + 
					"'${id}','${sys_code}','${code!}','${name!}')";
			while(rs.next()){
				Map<String,String> params = new HashMap<String, String>();
				params.put("id", escapeSqlValue(rs.getString(1)));
				params.put("sys_code", escapeSqlValue(rs.getString(2)));
				params.put("code", escapeSqlValue(rs.getString(3)));
				params.put("name", escapeSqlValue(rs.getString(4)));
				String sql = FreeMarkerUtil.process(_ftl,params);
				// Both getBytes calls use the platform default charset, so the prefix equals the
				// byte count of the SQL written right after it.
				int sqlByteLength = sql.getBytes().length;
				zip.write(ByteHelper.int2byte(sqlByteLength));
				zip.write(sql.getBytes());
			}
			return null;
		}
	}
	
	/**
	 * 打包rdc_des_table_column
	 * 
	 */
	private class rdcFieldResultSetHandler implements ResultSetHandler{
		
		public PackageContext zip;
		public rdcFieldResultSetHandler(PackageContext zip) {
			this.zip = zip;
		}
		
		/**
		 * Reads the eleven columns in the order of the column query's select list. Every
		 * placeholder has a ! default, so a null column becomes an empty quoted string ''.
		 */
		public Object handle(ResultSet rs) throws Exception {
			String _ftl = "insert into rdc_des_table_column_temp (id,table_id,code,name,type,length,precision,key_flag,null_flag,default_value,note) values (" + 
					"'${id!}','${table_id!}','${code!}','${name!}','${type!}','${length!}','${precision!}','${key_flag!}','${null_flag!}','${default_value!}','${note!}')";
			while(rs.next()){
				Map<String,String> params = new HashMap<String, String>();
				params.put("id", escapeSqlValue(rs.getString(1)));
				params.put("table_id", escapeSqlValue(rs.getString(2)));
				params.put("code", escapeSqlValue(rs.getString(3)));
				params.put("name", escapeSqlValue(rs.getString(4)));
				params.put("type", escapeSqlValue(rs.getString(5)));
				params.put("length", escapeSqlValue(rs.getString(6)));
				params.put("precision", escapeSqlValue(rs.getString(7)));
				params.put("key_flag", escapeSqlValue(rs.getString(8)));
				params.put("null_flag", escapeSqlValue(rs.getString(9)));
				params.put("default_value", escapeSqlValue(rs.getString(10)));
				params.put("note", escapeSqlValue(rs.getString(11)));
				String sql = FreeMarkerUtil.process(_ftl,params);
				int sqlByteLength = sql.getBytes().length;
				zip.write(ByteHelper.int2byte(sqlByteLength));
				zip.write(sql.getBytes());
			}
			return null;
		}
	}
	
}
