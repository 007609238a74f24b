/*
 * Copies a table's rows into another system's database and exports a table's rows as
 * length-prefixed text records. synchronizeData first checks that the system code has a default
 * row in rdc_sys_dbconfig. It then empties the target table under that system's DBManager profile
 * and passes to synchronTable. synchronTable builds an INSERT from the table's column metadata, or
 * reuses the one cached for that table name. It reads the matching source rows on the default
 * connection, and the handler inserts each row under the target profile. exportNoClobData streams
 * rows to a PackageContext, each as its byte length followed by its comma-joined text.
 */
package com.renletro.rdcp.install.common;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.entity.RDCVersionTableColumnInfo;
import com.renletro.rdcp.entity.RDCVersionTableInfo;
import com.renletro.rdcp.install.ByteHelper;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.synchronize.AbstractSyncTableHandler;
import com.renletro.rdcp.system.DBconfigLoader;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 1.如果表中有多个CLOB字段 则需要重写此类
 * </p>
 */
public class NoClobDataHelper {

	/**
	 * Generated INSERT statements keyed by table name; entries are never removed, so a table keeps
	 * its first-built column list for the life of the class.
	 */
	private static Map<String, String> SQLS = new HashMap(); // 保存解析好的模版

	/**
	 * 在另一个库里就行表中的数据同步
	 * @param tablename
	 * @param syscode
	 * @throws Exception
	 */
	public synchronized static void synchronizeData(String tablename,
			AbstractSyncTableHandler.WhereProperty property, String syscode,
			Map<String, Object> params) throws Exception {
		// A system code is required because it selects both the config row and the DBManager
		// profile used for the delete and the inserts.
		if (StringUtil.isNull(syscode)) {
			throw new Exception("[同步数据出错！必须传入系统编码!]");
		}
		// Yields the system code only when a row with default_flag = 1 exists; an empty result
		// aborts before anything is deleted.
		Object sysdbconfig = QueryRunner
				.queryResultSet(
						"select t.sys_code from rdc_sys_dbconfig t where t.sys_code = ? and default_flag = 1",
						new Object[] { syscode },
						QueryRunner.STRING_RESULT_HANDLER);
		if (StringUtil.isNull(sysdbconfig)) {
			throw new Exception("[导出配置的业务系统配置必须存在！]");
		}
		// The delete runs and commits on the target profile; the finally block resets the profile
		// to null so the source read in synchronTable uses the default connection.
		DBManager.setProfile(syscode);
		DBManager.beginTransaction();
		try {
			QueryRunner.update(property.getDeleteSql());
			DBManager.commitTransaction();
		} catch (Exception e) {
			System.out.println("[清空目标表" + tablename + "数据出错:]"
					+ e.toString());
			DBManager.rollBackTransaction();
			throw e;
		} finally {
			DBManager.setProfile(null); // 执行完即将连接设回去
		}
		// Reached only after the delete committed; a failed delete is rolled back and rethrown, so
		// no rows are copied.
		synchronTable(tablename, property, syscode, params);
	}

	/**
	 * Builds or fetches the cached INSERT, then runs select * with property's where clause and
	 * parameters, handing the rows to the handler that writes them to the target.
	 */
	private static void synchronTable(String tablename,
			AbstractSyncTableHandler.WhereProperty property, String syscode, Map<String, Object> params)
			throws Exception {

		String sql = SQLS.get(tablename);
		if (StringUtil.isNull(sql)) {
			RDCVersionTableInfo tableInfo = new RDCVersionTableInfo();
			// Only the metadata matters: the query fetches at most one row, and column order taken
			// from it fixes the INSERT's column and placeholder order, which must match the order
			// select * returns when rows are copied.
			tableInfo = QueryRunner
					.queryResultSet(
							"select * from " + tablename + " where rownum<2",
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
										if (rsmd.getColumnType(i + 1) == Types.DATE) {
											column.setColumn_Name(rsmd
													.getColumnName(i + 1));
											column.setDate(true);
										} else {
											column.setColumn_Name(rsmd
													.getColumnName(i + 1));
											column.setDate(false);
										}
										columns[i] = column;
									}
									table.setColumns(columns);
									return table;
								}
							});
			tableInfo.setTable_Name(tablename);
			// The idx counter puts a comma before every entry after the first; for columns ID,
			// NAME, CREATED this renders roughly "insert into T ( ID , NAME , CREATED ) values ( ?
			// , ? , ? )".
			sql = FreeMarkerUtil
					.process(

					"insert into ${table.table_Name} ("
							+ "  <#assign idx=0/>"
							+ "  <#list table.columns as i>"
							+ "  <#if idx&gt;0>,</#if>"
							+ " ${i.column_Name!}"
							+ " <#assign idx=idx+1/>"
							+ "  </#list>" + " ) values ("
							+ "  <#assign idx=0/>" + "  <#list table.columns as j>"
							+ "  <#if idx&gt;0>,</#if>" + "  ?"
							+ "  <#assign idx=idx+1/>" + "  </#list>"
							+ " )",

					ParamHelper.create(new String[] { "table" },
							new Object[] { tableInfo }));
			// Cached so later calls for the same table skip the metadata query and template
			// rendering.
			SQLS.put(tablename, sql);
		}

		// 现有表与 目标同步
		QueryRunner.queryResultSet(
				"select * from " + tablename + " " + property.getStr(),
				property.getParams(),
				new synchronizeDataResultSetHandler(sql, syscode));
	}

	/**
	 * Inserts each source row into the target system with the cached INSERT, binding values by
	 * column position exactly as getObject returns them.
	 */
	private static class synchronizeDataResultSetHandler implements
			ResultSetHandler {
		private String sql;
		private String syscode;

		public synchronizeDataResultSetHandler(String sql, String syscode) {
			this.sql = sql;
			this.syscode = syscode;
		}

		@Override
		public Object handle(ResultSet rs) throws Exception {
			ResultSetMetaData rsmd = rs.getMetaData();
			int length = rsmd.getColumnCount();
			while (rs.next()) {
				Object[] params = new Object[length];
				for (int i = 0; i < length; i++) {
					params[i] = rs.getObject(i + 1);
				}
				// 开始同步数据
				DBManager.setProfile(syscode); // 设置数据库连接
				try {
					QueryRunner.update(this.sql, params);
				} finally {
					DBManager.setProfile(null); // 执行完即将连接设回去
				}
			}
			return null;
		}

	}

	/**
	 * 导出NOCLOB的表数据
	 * 
	 * @param tablename
	 * @param cxt
	 * @param params
	 * @param whereParams
	 * @throws Exception
	 */
	public static void exportNoClobData(String tablename, PackageContext cxt,
			String whereExpression, Object[] whereParams,
			Map<String, Object> params) throws Exception {
		// With no where expression, rows are filtered by sys_code taken from params under the key
		// "syscode".
		if (StringUtil.isNull(whereExpression)) {
			whereExpression = "where sys_code = ?";
			whereParams = new Object[] { params.get("syscode") };
		}

		QueryRunner.queryResultSet("select * from " + tablename + " "
				+ whereExpression, whereParams, new NoClobDataResultSetHandler(
				cxt));
	}

	/**
	 * Writes one record per row into the package: the length from ByteHelper.int2byte, then the
	 * row text bytes.
	 */
	private static class NoClobDataResultSetHandler implements ResultSetHandler {
		private PackageContext zip;

		public NoClobDataResultSetHandler(PackageContext cxt) {
			zip = cxt;
		}

		@Override
		public Object handle(ResultSet rs) throws Exception {
			ResultSetMetaData rsmd = rs.getMetaData();
			int rowNum = rsmd.getColumnCount();
			while (rs.next()) {
				// Values come from getString joined by commas; for a row (1, 'A', null) the text
				// is "1,A,null".
				String params = "";
				for (int i = 1; i <= rowNum; i++) {
					if (i > 1) {
						params += ",";
					}
					params += rs.getString(i);
				}
				// The length counts bytes in the platform default charset, the same encoding used
				// for the bytes written next, so "1,A,null" gives 8 followed by 8 bytes.
				int paramsLength = params.getBytes().length;
				zip.write(ByteHelper.int2byte(paramsLength));
				zip.write(params.getBytes());
			}
			return null;
		}

	}

	/**
	 * Only loads the database configuration for one system code; it neither synchronizes nor
	 * exports.
	 */
	public static void main(String[] args) throws Exception {

		DBconfigLoader.loadDBconfig("CSYWXT");
	}

}
