/*
 * Builds and replays SQL that copies versioned configuration rows from the history tables into the
 * business system's database. updateConfigDataByVersion, or ConfigDataRunnable on the thread pool,
 * calls getConfigDataByVersion. That method reads the change records, turns each into a delete and
 * an optional insert from the FreeMarker templates, and recurses through getRelConfigDataByVersion
 * into slave tables. Slave tables are found through the relation data that the static block loads
 * once into refTable and refCols. Parent and child levels pass the current row's key values to
 * each other through the "keyMap" entry of the shared params map.
 */
package com.renletro.rdcp.install.common;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.entity.RDCCfgData;
import com.renletro.rdcp.entity.RDCVersionObjRel;
import com.renletro.rdcp.entity.RDCVersionObjRelCol;
import com.renletro.rdcp.entity.RDCVersionStatus;
import com.renletro.rdcp.entity.RDCVersionTableColumnInfo;
import com.renletro.rdcp.entity.RDCVersionTableInfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置数据帮助类（得到配置信息的帮助类和同步配置信息的帮助类）
 */
public class ConfigDataHelper {
	/**
	 * Maps an upper-cased master table name to its relations. One relation object is added per
	 * joined relation/column row, so a relation with two column pairs appears twice in its list.
	 */
	private static Map<String, List<RDCVersionObjRel>> refTable = null;
	/**
	 * Holds one entry per joined row. Each entry links a master column to a slave column under
	 * REL_ID, with the names kept in their stored case.
	 */
	private static List<RDCVersionObjRelCol> refCols = null;
	static {
		// Runs once at class load. On any failure both fields are set to empty collections, so
		// later lookups find no relations instead of hitting a null field.
		try {
			List<Object> cfgResult = QueryRunner.queryResultSet(
					"select r.id,r.master_table,r.slave_table,c.master_col,c.slave_col from rdc_rev_obj_rel r,rdc_rev_obj_rel_col c where r.id = c.rel_id",
					new ResultSetHandler<List<Object>>() {
						public List<Object> handle(ResultSet rs) throws Exception {
							List<Object> result = new ArrayList<Object>();
							// These locals shadow the static fields. The handler fills them and
							// returns them by position, with the map at index 0 and the list at
							// index 1, and the assignments below read them back by those
							// positions.
							Map<String, List<RDCVersionObjRel>> refTable = new HashMap<String, List<RDCVersionObjRel>>();
							List<RDCVersionObjRelCol> refCols = new ArrayList<RDCVersionObjRelCol>();
							while (rs.next()) {
								RDCVersionObjRel rel = new RDCVersionObjRel();
								RDCVersionObjRelCol col = new RDCVersionObjRelCol();
								rel.setID(rs.getLong(1));
								rel.setMASTER_TABLE(rs.getString(2));
								rel.setSLAVE_TABLE(rs.getString(3));
								col.setREL_ID(rs.getLong(1));
								col.setMASTER_COL(rs.getString(4));
								col.setSLAVE_COL(rs.getString(5));
								refCols.add(col);
								// Keys are upper-cased here, so every lookup in refTable must
								// upper-case the table name first.
								List<RDCVersionObjRel> parent = refTable.get(rel
										.getMASTER_TABLE().toUpperCase());
								if (parent == null) {
									parent = new ArrayList<RDCVersionObjRel>();
								}
								parent.add(rel);
								refTable.put(rel.getMASTER_TABLE().toUpperCase(),
										parent);
							}
							result.add(refTable);
							result.add(refCols);
							return result;
						}
					});

			// These raw casts depend on the positional layout returned by the handler above.
			refTable = (Map) cfgResult.get(0);
			refCols = (List) cfgResult.get(1);
		} catch (Exception e) {
			System.out.println("[初始化配置表关系出错:]"+e.toString());
			refTable = new HashMap<String, List<RDCVersionObjRel>>();
			refCols = new ArrayList<RDCVersionObjRelCol>();
		}

	}

	/**
	 * Renders "insert into T ( A , B ) values ( ? , ? )" for columns A and B. The idx counter puts
	 * a comma before every column but the first, and idx&gt;0 is the comparison idx > 0. The
	 * parameters must be bound in the same column order.
	 */
	public static final String INSERT_FTL = "insert into ${table.table_Name}"
			+ " (  <#assign idx=0/> "
			+ " <#list table.columns as i>  <#if idx&gt;0>,</#if> ${i.column_Name!}"
			+ " <#assign idx=idx+1/> " + " </#list> )" + " values ( "
			+ " <#assign idx=0/> " + " <#list table.columns as j> "
			+ " <#if idx&gt;0>,</#if> " + " ? "
			+ " <#assign idx=idx+1/> " + " </#list> )";

	/**
	 * The where expression is pasted in verbatim, so its ? placeholders must match the parameter
	 * array that is stored alongside the rendered SQL.
	 */
	public static final String DELETE_FTL = "delete from ${table.table_Name} where ${tableWhereExpression}";

	/**
	 * Renders "update T set A = ? ,B = ? where ..." using the same comma counter as the insert
	 * template, followed by the supplied where expression.
	 */
	public static final String UPDATE_FTL = "update ${table.table_Name} set "
			+ "<#assign idx=0/> " + "<#list table.columns as i> "
			+ "<#if idx&gt;0>,</#if>${i.column_Name} "
			+ "=  ? <#assign idx=idx+1/> " + "</#list> where "
			+ "${tableWhereExpression} " + "";

	/**
	 * 在线程池中异步同步配置数据.
	 * 
	 * @param syscode
	 *            系统编码
	 * @param tablename
	 *            表名,为null时置为空串
	 * @param version
	 *            为null 自动到最新的版本
	 * @param object
	 *            是具体的对象
	 * @param params
	 *            额外的参数
	 * @throws Exception
	 */
	public static void registerConfigDataRunnable(String syscode,
			String tablename, Long version, String object,
			Map<String, Object> params) throws Exception {
		// The work runs on a pool thread, so the caller returns before the sync finishes. Failures
		// inside runIt are printed there rather than thrown back to this caller.
		ConfigDataRunnable runnable = new ConfigDataRunnable();
		runnable.setObject(object);
		runnable.setSyscode(syscode);
		runnable.setTablename(tablename);
		runnable.setVersion(version);
		ApplicationManager.getThreadPool().runIt(runnable);
	}

	/**
	 * 根据版本变更表的记录同步到指定的库.
	 * 
	 * @param syscode
	 *            系统编码,不能为空
	 * @param tablename
	 *            表名,为null时置为空串
	 * @param version
	 *            为null 自动到最新的版本,即取rdc_rev_versions表中最大的version_no
	 * @param object
	 *            是具体的对象
	 * @param params
	 *            额外的参数 DeleteAll:是否删除 默认为false 如果为true的话 就是先删除主从表数据,然后插入正式表配置数据,
	 *            通过syscode可以到正式库中进行删除
	 * @throws Exception
	 */
	public static void updateConfigDataByVersion(String syscode,
			String tablename, Long version, String object,
			Map<String, Object> params) throws Exception {
		if (StringUtil.isNull(syscode)) {
			throw (new Exception("[导出配置数据出错！必须传入系统编码!]"));

		}
		if (StringUtil.isNull(tablename)) {
			tablename = "";
		}
		// A null or 0 version means the latest one: the highest version_no in rdc_rev_versions is
		// queried and used instead.
		if (version == null || version == 0) {

			version = QueryRunner.queryResultSet(
					"select max(version_no) from rdc_rev_versions",
					QueryRunner.LONG_RESULT_HANDLER);

		}
		// Defaults to an empty map, so the DeleteAll check and the keyMap hand-off below never see
		// a null params.
		params = params == null ? ParamHelper.create(null, null) : params;
		// The SQL is generated before the profile switch, so the version and history queries run
		// under whichever profile is current at this point.
		List<RDCCfgData> datas = getConfigDataByVersion(syscode, tablename,
				version, object, params);
		// The target system must have a rdc_sys_dbconfig row with default_flag = 1. Otherwise the
		// method stops before anything is changed.
		String syscode2 = QueryRunner
				.queryResultSet(
						"select t.sys_code from rdc_sys_dbconfig t where t.sys_code = ? and default_flag = 1",
						new Object[] { syscode }, QueryRunner.STRING_RESULT_HANDLER);
		if (StringUtil.isNull(syscode2)) {
			throw (new Exception("[导出配置的业务系统配置必须存在！]"));
		}
		// The profile is set before the transaction begins, so the transaction and every statement
		// below use the target system's connection.
		DBManager.setProfile(syscode);
		DBManager.beginTransaction();
		try {
			// 删除配置表以及从表
			if (params.get("DeleteAll") != null
					&& (Boolean) params.get("DeleteAll")) {
				if (MetaDataHelper.getTableInfo(DBManager.getConnection(), null,
						null, tablename) == null) {
					throw (new Exception("[导出配置的表不存在:]" + tablename));
				}
				// DeleteAll empties the master table and then each slave table listed directly
				// under it in refTable. Deeper levels of slaves are not emptied.
				QueryRunner.update("delete from " + tablename);
				// refTable keys are upper case, so the lookup uses the upper-case tablename.
				List<RDCVersionObjRel> refTables = refTable.get(tablename.toUpperCase());
				if (refTables != null) {
					for (RDCVersionObjRel ref : refTables) {
						QueryRunner.update("delete from " + ref.getSLAVE_TABLE());
					}
				}
			}
			// Statements run in generation order. For each change record that is its delete, then
			// its insert, then the statements for its slave tables.
			for (RDCCfgData data : datas) {
				QueryRunner.update(data.getSql(), data.getParams());
			}
			DBManager.commitTransaction();
		} catch (Exception e) {
			// The transaction is rolled back and the exception is passed on to the caller.
			DBManager.rollBackTransaction();
			throw e;
		} finally {
			// Clearing the list and resetting the profile run on both success and failure, so the
			// next caller starts with no profile set.
			datas.clear();
			DBManager.setProfile(null);
		}
	}

	/**
	 * 根据版本得到配置信息.
	 * 
	 * @param syscode
	 *            系统编码
	 * @param tablename
	 *            表名,不能为null
	 * @param version
	 *            为null 自动到最新的版本
	 * @param object
	 *            是具体的对象
	 * @param params
	 *            返回额外的信息
	 * @throws Exception
	 */
	public static List<RDCCfgData> getConfigDataByVersion(String syscode,
			String tablename, Long version, String object,
			Map<String, Object> params) throws Exception {
		params = params == null ? ParamHelper.create(null, null) : params;
		List<RDCCfgData> result = new ArrayList<RDCCfgData>();
		List<Object> DetailParams = null;

		// The table name is upper-cased before it is used in the filter below. A null tablename
		// fails here, so callers must pass at least an empty string.
		tablename = tablename.toUpperCase();
		// 自动取最大版本

		if (version == null || version == 0) {

			version = QueryRunner.queryResultSet(
					"select max(version_no) from rdc_rev_versions",
					QueryRunner.LONG_RESULT_HANDLER);

		}

		// 字符串值中的单引号需转义
		String _versionSqlFtl = "select t.table_name,t.key_col,t.obj_id,t.action,t.version_no from rdc_rev_versions t where t.version_no is not null"
				+ " <#if version??> and t.version_no <= ${version} </#if>"
				+ " <#if syscode??> and t.sys_code = '${syscode?replace(\"'\", \"''\")}' </#if>"
				+ " <#if object??> and t.obj_id = '${object?replace(\"'\", \"''\")}' </#if>"
				+ " <#if tablename??> and t.table_name = '${tablename?replace(\"'\", \"''\")}' </#if>"
				+ " order by t.version_no desc,t.table_name desc" + "";

		String _versionSql = FreeMarkerUtil.process(
				_versionSqlFtl,
				ParamHelper.create(new String[] { "version", "syscode",
						"tablename", "object" }, new Object[] { version,
						syscode, tablename, object }));

		List<RDCVersionStatus> tableStatus = QueryRunner
				.queryResultSet(_versionSql,
						new ResultSetHandler<List<RDCVersionStatus>>() {
							public List<RDCVersionStatus> handle(ResultSet rs)
									throws Exception {
								List<RDCVersionStatus> result = new ArrayList<RDCVersionStatus>();

								while (rs.next()) {
									String obj_id = rs.getString(3);
									String table_name = rs.getString(1);
									boolean isExist = false;
									// 排除版本表中同一表的两次操作
									for (RDCVersionStatus temp : result) {
										// Keeps only the first row for each (obj_id, table_name)
										// pair. For example, object 42 of table T recorded at
										// versions 5 and 3 with target 5 keeps only the version-5
										// row, with its action.
										if (temp.getObj_id().equals(obj_id)
												&& temp.getTable_name().equals(
														table_name)) {
											isExist = true;
											break;
										}
									}
									if (!isExist) {
										RDCVersionStatus status = new RDCVersionStatus();
										status.setAction(rs.getInt(4));
										status.setTable_name(table_name);
										status.setKey_col(rs.getString(2));
										status.setObj_id(obj_id);
										status.setVersion_no(rs.getInt(5));
										result.add(status);
									}
								}

								return result;
							}
						});
		// 循环每一个记录至对应的版本表

		for (RDCVersionStatus s : tableStatus) {
			// 动态组合版本表字段选择以及对应字段的参数
			String whereExpression = "";
			// Two where clauses are built. The history clause also pins version_no, while the
			// target clause uses the key column alone. For key ID, object 42 and version 5, the
			// history clause is "ID = ? and version_no = ?" with [42, 5], and the target clause is
			// "ID = ?" with [42].
			String aimWhereExpression = "";
			List<Object> whereParam = new ArrayList<Object>();
			List<Object> aimWhereParam = new ArrayList<Object>();
			whereExpression += s.getKey_col() + " = ? ";
			whereParam.add(s.getObj_id());
			aimWhereExpression += s.getKey_col() + " = ? ";
			aimWhereParam.add(s.getObj_id());
			whereExpression += " and version_no = ?";
			whereParam.add(s.getVersion_no());
			// 得到插入和删除的表信息
			RDCVersionTableInfo table = null;

			// Columns 1 to 4 of the history row are skipped, and each column from 5 on becomes an
			// insert column. Values from every matching row are appended to one flat list, so the
			// insert lines up only when a single row matches.
			List<Object> queryResult = QueryRunner.queryResultSet("select * from "
					+ "rhis_" + s.getTable_name() + " where version_no is not null and "
					+ whereExpression, whereParam.toArray(),
					new ResultSetHandler<List<Object>>() {
						public List<Object> handle(ResultSet rs) throws Exception {
							List<Object> result = new ArrayList<Object>();
							List<Object> cols = new ArrayList<Object>();
							List<Object> colnames = new ArrayList<Object>();
							List<Boolean> isDate = new ArrayList<Boolean>();
							Map<String, String> keyMap = new HashMap<String, String>();
							ResultSetMetaData rsmd = rs.getMetaData();
							int length = rsmd.getColumnCount();
							while (rs.next()) {
								for (int i = 5; i <= length; i++) {
									int type = rsmd.getColumnType(i);
									if (!(type == Types.DATE
											|| type == Types.TIME || type == Types.TIMESTAMP)) {
										isDate.add(false);
										cols.add(rs.getString(i));
									} else {
										// Date, time and timestamp columns are kept as Timestamp
										// so their time part survives. All other columns are bound
										// as strings.
										cols.add(rs.getTimestamp(i));
										isDate.add(true);
									}
									colnames.add(rsmd.getColumnName(i));
									// keyMap maps each upper-cased column name to its string
									// value. When several rows match, the last row wins.
									// Slave-table lookups read their master key values from it.
									keyMap.put(rsmd.getColumnName(i)
											.toUpperCase(), rs.getString(i));

								}
							}
							result.add(cols);
							result.add(keyMap);
							result.add(colnames);
							result.add(isDate);

							return result;
						}
					});
			DetailParams = (List) queryResult.get(0);
			params.put("keyMap", queryResult.get(1));
			// When no history row matched, no statements are produced for this record and its
			// slave tables are not visited.
			table = fillTableInfo(s.getTable_name(),
					(List) queryResult.get(2), (List) queryResult.get(3));
			if (DetailParams.size() == 0) {
				continue;
			}

			// The delete always comes first, so the insert acts as a replace. Action 3 produces
			// only the delete.
			RDCCfgData delCfgData = new RDCCfgData();
			String delete = FreeMarkerUtil.process(ConfigDataHelper.DELETE_FTL,
					ParamHelper.create(new String[] { "table",
							"tableWhereExpression" }, new Object[] { table,
							aimWhereExpression }));
			delCfgData.setParams(aimWhereParam.toArray());
			delCfgData.setSql(delete.trim());
			result.add(delCfgData);
			// 非删除操作(action 3)时插入版本数据
			if (s.getAction() != 3) {

				RDCCfgData insertCfgData = new RDCCfgData();
				String insert = FreeMarkerUtil.process(ConfigDataHelper.INSERT_FTL,
						ParamHelper.create(new String[] { "table" },
								new Object[] { table }));
				insertCfgData.setParams(DetailParams.toArray());
				insertCfgData.setSql(insert.trim());
				result.add(insertCfgData);
			}

			// Each relation of this table is followed into its slave table at the same version_no
			// as the master record.
			if (refTable.get(s.getTable_name().toUpperCase()) != null) {
				for (RDCVersionObjRel rel : refTable.get(s.getTable_name()
						.toUpperCase())) {
					// keyMap is put again before each call because the recursive call overwrites
					// params' "keyMap" with slave rows' maps.
					params.put("keyMap", queryResult.get(1));

					List<RDCCfgData> part = getRelConfigDataByVersion(rel
							.getMASTER_TABLE(), rel.getSLAVE_TABLE(), s.getVersion_no(), rel
							.getID(), s.getAction(), params);
					result.addAll(part);
				}
			}

		}
		return result;
	}
/**
 * 从表得到SQL信息的帮助类.
 * @param parentname
 * @param tablename
 * @param version
 * @param rel_id
 * @param action
 * @param params
 * @return
 * @throws Exception
 */
	private static List<RDCCfgData> getRelConfigDataByVersion(String parentname,
			String tablename, int version, Long rel_id, int action,
			Map<String, Object> params) throws Exception {

		List<RDCCfgData> result = new ArrayList<RDCCfgData>();

		List<Object> DetailParams = null;
		List<Object> DetailColNames = null;
		List<List<Boolean>> isDate = null;

		List<Map<String, String>> KeyMaps = null;
		List<Object> versions = null;

		// A slave table without a rhis_ history table produces no statements.
		if (MetaDataHelper.getTableInfo(null, null, "rhis_" + tablename) == null) {
			return result;
		}

		// 对其所有从表进行更新
		Map<String, Object> keyMap = (Map<String, Object>) params.get("keyMap");
		// 动态组合版本表字段选择以及对应字段的参数
		String masterColName = "";
		String whereExpression = "";
		String aimWhereExpression = "";
		List<String> whereParam = new ArrayList<String>();
		// For each column pair of this relation, the history query gets " and SLAVE = ?" bound to
		// the master row's value for MASTER. The target delete gets the slave columns joined by
		// "and". For example, pair ID→MASTER_ID with master ID 42 and version 5 binds ["42", "5"].
		for (RDCVersionObjRelCol col : refCols) {

			if (rel_id.equals(col.getREL_ID())) {
				whereExpression += " and " + col.getSLAVE_COL() + " = ? ";
				masterColName = col.getMASTER_COL();
				aimWhereExpression += (aimWhereExpression.length() > 0 ? " and " : "")
						+ col.getSLAVE_COL() + " = ? ";
				Object keyValue = keyMap.get(col.getMASTER_COL().toUpperCase());
				whereParam.add(keyValue == null ? null : keyValue + "");
			}
		}
		// This piece has no leading space and relies on the trailing space of the previous piece,
		// or of "1=1 " when there are no pairs.
		whereExpression += "and version_no is not null and version_no = ? ";
		whereParam.add(version + "");
		// 得不到master_col 对应的参数对应 则跳过
		if (whereParam.get(0) == null) {
			return result;
		}

		// "where 1=1" lets whereExpression start with " and" whatever the number of column pairs.
		List<Object> queryResult = QueryRunner.queryResultSet("select * from "
				+ "rhis_" + tablename + " where 1=1 " + whereExpression, whereParam
				.toArray(), new ResultSetHandler<List<Object>>() {
			public List<Object> handle(ResultSet rs) throws Exception {
				List<Object> result = new ArrayList<Object>();
				List<List<Object>> cols = new ArrayList<List<Object>>();
				List<List<Object>> colnames = new ArrayList<List<Object>>();
				List<List<Boolean>> isDates = new ArrayList<List<Boolean>>();

				List<Map<String, String>> keys = new ArrayList<Map<String, String>>();
				List<Object> versions = new ArrayList<Object>();

				ResultSetMetaData rsmd = rs.getMetaData();
				int length = rsmd.getColumnCount();
				// Unlike the master query, each matching slave row gets its own value list, name
				// list, date flags and keyMap, so each row becomes its own delete and insert.
				while (rs.next()) {
					Map<String, String> keyMap = new HashMap<String, String>();
					List<Object> col = new ArrayList<Object>();
					List<Object> colname = new ArrayList<Object>();
					List<Boolean> isDate = new ArrayList<Boolean>();
					for (int i = 5; i <= length; i++) {
						int type = rsmd.getColumnType(i);
						if (!(type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP)) {
							isDate.add(false);
							col.add(rs.getString(i));
						} else {
							col.add(rs.getTimestamp(i));
							isDate.add(true);
						}
						colname.add(rsmd.getColumnName(i));
						keyMap.put(rsmd.getColumnName(i).toUpperCase(), rs
								.getString(i));
					}
					cols.add(col);
					colnames.add(colname);
					keys.add(keyMap);
					// The second column of each row is kept as text and later parsed with
					// Integer.parseInt, so it must hold an integer.
					versions.add(rs.getString(2));
					isDates.add(isDate);

				}
				result.add(cols);
				result.add(keys);
				result.add(versions);
				result.add(colnames);
				result.add(isDates);
				return result;
			}

		});
		DetailParams = (List) queryResult.get(0);
		KeyMaps = (List) queryResult.get(1);
		versions = (List) queryResult.get(2);
		DetailColNames = (List) queryResult.get(3);
		isDate = (List) queryResult.get(4);
		for (int index = 0; index < DetailParams.size(); index++) {

			// 得到插入和删除的表信息
			RDCVersionTableInfo table = null;

			List<Object> detailParams = new ArrayList<Object>();
			List<Object> detailColNames = new ArrayList<Object>();
			List<Boolean> isdate = new ArrayList<Boolean>();
			detailParams = (List) DetailParams.get(index);

			detailColNames = (List) DetailColNames.get(index);
			isdate = (List) isDate.get(index);
			table = fillTableInfo(tablename, detailColNames, isdate);
			RDCCfgData delCfgData = new RDCCfgData();
			// The delete text is the same for every row, but the bound values come from each row's
			// own slave-column values, collected below.
			String delete = FreeMarkerUtil.process(ConfigDataHelper.DELETE_FTL,
					ParamHelper.create(new String[] { "table",
							"tableWhereExpression" }, new Object[] { table,
							aimWhereExpression }));
			List<String> aimWhereParam = new ArrayList<String>();
			// The delete parameters are this row's values in the relation's slave columns, in
			// relation order, using an exact, case-sensitive match. Unmatched columns add nothing.
			for (RDCVersionObjRelCol col : refCols) {
				if (!rel_id.equals(col.getREL_ID())) {
					continue;
				}
				for (int whereIndex = 0; whereIndex < detailColNames.size(); whereIndex++) {
					if (detailColNames.get(whereIndex).equals(col.getSLAVE_COL())) {
						aimWhereParam
								.add(detailParams.get(whereIndex).toString());
						break;
					}
				}
			}
			delCfgData.setParams(aimWhereParam.toArray());
			delCfgData.setSql(delete.trim());
			result.add(delCfgData);
			// 非删除操作(action 3)时插入版本数据
			if (action != 3) {
				RDCCfgData insertCfgData = new RDCCfgData();
				String insert = FreeMarkerUtil.process(ConfigDataHelper.INSERT_FTL,
						ParamHelper.create(new String[] { "table" },
								new Object[] { table }));
				insertCfgData.setParams(detailParams.toArray());
				insertCfgData.setSql(insert.trim());
				result.add(insertCfgData);
			}

			// The keyMap is set to this slave row so that its own slave tables are matched against
			// this row's values.
			params.put("keyMap", KeyMaps.get(index));
			// Grandchild lookups use the version read from this row's second column, not the
			// version argument.
			int ver = Integer.parseInt(versions.get(index).toString());
			// 从表只寻找他下面的子表就可以，他上层的父表以及数据在前面得到过里了
			if (refTable.get(tablename.toUpperCase()) != null) {
				for (RDCVersionObjRel rel : refTable.get(tablename.toUpperCase())) {
					// keyMap is put again for each relation because the previous recursive call
					// replaced it.
					params.put("keyMap", KeyMaps.get(index));

					List<RDCCfgData> part = getRelConfigDataByVersion(rel.getMASTER_TABLE(),
							rel.getSLAVE_TABLE(), ver, rel.getID(),
							action, params);
					result.addAll(part);
				}
			}
		}

		return result;
	}
/**
 * 对于得到的表配置进行封装成对象.
 * @param tablename
 * @param colnames
 * @param isDate
 * @return
 */
	private static RDCVersionTableInfo fillTableInfo(String tablename,
			List<Object> colnames, List<Boolean> isDate) {
		// Pairs colnames and isDate by index into a column array for the templates, so both lists
		// must be the same length and in column order.
		RDCVersionTableInfo table;
		table = new RDCVersionTableInfo();
		table.setTable_Name(tablename);
		RDCVersionTableColumnInfo[] columns = new RDCVersionTableColumnInfo[colnames
				.size()];
		for (int i = 0; i < colnames.size(); i++) {
			RDCVersionTableColumnInfo tempColumnInfo = new RDCVersionTableColumnInfo();
			tempColumnInfo.setColumn_Name(colnames.get(i).toString());
			tempColumnInfo.setDate(isDate.get(i));
			columns[i] = tempColumnInfo;
		}

		table.setColumns(columns);
		return table;
	}

	/**
	 * 得到配置表列的关系
	 * 
	 * @return the refCols
	 */
	public static List<RDCVersionObjRelCol> getConfigTableColRef() {
		// This is the shared static list, returned as is. It is empty if loading at class init
		// failed.
		return refCols;
	}

	/**
	 * 得到配置表的关系
	 * 
	 * @return the refTable
	 */
	public static Map<String, List<RDCVersionObjRel>> getConfigTableRef() {
		// This is the shared static map, returned as is. It is empty if loading at class init
		// failed.
		return refTable;
	}

	/**
	 * Runs a synchronous sync of table RDC_CFG_QUERY for system "localhost" at the latest version.
	 * The params are empty, so DeleteAll is off.
	 */
	public static void main(String[] args) throws Exception {
		ConfigDataHelper.updateConfigDataByVersion("localhost",
				"RDC_CFG_QUERY", null, null, ParamHelper.create(new String[] {},
						new Object[] {}));

	}
}
