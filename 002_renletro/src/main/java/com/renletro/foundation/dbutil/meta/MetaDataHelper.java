/*
 * Loads table metadata (the table row, its columns and its primary keys) and keeps it in a
 * process-wide map keyed by upper-case table name, so later lookups skip the database. The config
 * key meta.load.method picks the source: "driver" reads JDBC DatabaseMetaData rows into beans
 * through ResultSetBeanConverter, and any other value, "sql" by default, hands the work to
 * OracleMetaDataHelper. The lookup, preload and eviction methods are synchronized static, so they
 * use the shared cache one at a time. loadAllTableInfos can fill a caller-supplied map instead of
 * the shared cache.
 */
package com.renletro.foundation.dbutil.meta;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.oracle.OracleMetaDataHelper;
import com.renletro.foundation.utils.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 描述:获取数据库表结构信息
 * </p>
 * <p>
 * 功能:获取数据库表的元数据信息(ColumnInfo, TableInfo,PrimaryKeyInfo)
 * <li>驱动方式 通过DatabaseMetaData
 * <li>sql方式 1.通过user_tab_columns，user_constraints等表获取ColumnInfo,TableInfo
 * ,PrimaryKeyInfo)
 * <li>用户只能获取自己拥有的表，从数据字典视图user_tab_columns,，user_tables,user_constraints中获取
 * <li>DBA可以获取所有表的信息，终数据字典视图all_tab_columns,all_tables,all_constraints中获取
 * <p>
 * 用法:
 * <li>调用getTableInfo（）获取单表的元数据，先后从缓存，数据库中获取
 * <li>调用loadAllTableInfos（），预装载表结构信息
 */
public class MetaDataHelper {
	private static Log log = LogFactory.getLog(MetaDataHelper.class);
	/**
	 * Shared cache keyed only by the upper-cased table name, so one entry serves every schema;
	 * getTableInfo fills it and reloadTable evicts from it.
	 */
	private static Map<String, TableInfo> tableCache = new FastHashMap();
	private static Map<Object, Map<String, TableInfo>> tableCaches = new FastHashMap();

	/**
	 * 更新表结构后刷新表结构
	 * 
	 * @param tableName
	 * @throws Exception
	 */
	public synchronized static void reloadTable(String tableName) throws Exception {
		// A null name is ignored; any other name is upper-cased to match the key form used by the
		// loaders, so "emp" evicts "EMP" and the next getTableInfo call loads it again.
		if (tableName == null) {
			return;
		}
		tableCache.remove(tableName.toUpperCase());
	}

	/**
	 * Normalizes the names, answers from the cache when it can, and otherwise loads from the
	 * source chosen by meta.load.method.
	 */
	public synchronized static TableInfo getTableInfo(String catalog, String schema, String tableName) throws Exception {
		tableName = tableName.toUpperCase();
		// An empty schema is replaced by DBManager.getScheme before it is upper-cased.
		schema = StringUtil.isNull(schema) ? DBManager.getScheme(schema) : schema;
		schema = schema.toUpperCase();
		if (tableCache.containsKey(tableName.toUpperCase())) {
			return tableCache.get(tableName.toUpperCase());
		}

		String metaLoadMethod = DBManager.getConfig().getStringConfig("meta.load.method", "sql");
		// In the driver branch the method opens its own connection, delegates to the Connection
		// overload (which caches the result), and closes the connection in finally even when
		// loading throws.
		if ("driver".equalsIgnoreCase(metaLoadMethod)) {
			Connection con = null;
			try {
				con = DBManager.getConnection();
				return getTableInfo(con, catalog, schema, tableName);
			} finally {
				if (con != null) {
					DBManager.close(con);
				}
			}
		} else {
			TableInfo table = null;
			// 0 表示 Oracle
			if (DBManager.getDBMS() == 0) {
				table = OracleMetaDataHelper.getTableInfo(tableName);
				// The Oracle result is cached here because this branch does not go through the
				// overload that caches.
				tableCache.put(tableName, table);
				return table;
			} else {
				throw new Exception("暂时不支持其它数据库的表结构获取");
			}
		}

	}

	/**
	 * Same lookup as the three-argument form, but it works on a connection the caller may supply;
	 * a null or empty table name returns null before the cache or the database is touched.
	 */
	public synchronized static TableInfo getTableInfo(Connection con, String catalog, String schema, String tableName)
			throws Exception {
		if (StringUtil.isNull(tableName)) {
			return null;
		}
		schema = StringUtil.isNull(schema) ? DBManager.getScheme(schema) : schema;
		schema = schema.toUpperCase();
		tableName = tableName.toUpperCase();
		schema = StringUtil.isNull(schema) ? DBManager.getScheme(schema) : schema;
		schema = schema.toUpperCase();
		// Cache hits return before any connection is opened.
		if (tableCache.containsKey(tableName)) {
			return tableCache.get(tableName);
		}

		log.debug(new StringBuilder("[装载表结构信:[Catalog: ").append(StringUtil.isNull(catalog) ? "" : catalog)
				.append(", Schema: ").append(StringUtil.isNull(schema) ? "" : schema).append(", Table: ")
				.append(tableName).append("]").toString());

		String metaLoadMethod = DBManager.getConfig().getStringConfig("meta.load.method", "sql");
		// needClose records whether this method opened the connection itself, so that only such a
		// connection is closed and a caller's connection stays open.
		boolean needClose = false;
		if (con == null) {
			con = DBManager.getConnection();
			needClose = true;
		}
		TableInfo info = null;
		if ("driver".equalsIgnoreCase(metaLoadMethod)) {
			DatabaseMetaData dmd = con.getMetaData();
			ResultSet rs = null;
			info = new TableInfo();
			try {
				// The exact upper-case name is passed as the table pattern with no type filter, so
				// the driver returns only rows for that name in the given catalog and schema.
				rs = dmd.getTables(catalog, schema, tableName, null);
				ResultSetBeanConverter<TableInfo> converter = new ResultSetBeanConverter(rs.getMetaData(),
						TableInfo.class);
				// Only the first matching row is used; with no row the method returns null, the
				// finally block still closes the result set and any connection it opened, and
				// nothing is cached.
				if (rs.next()) {
					converter.convert(rs, info);
					// The entry is cached only after columns and keys are read, further below.
				} else {
					return null;
				}
				// 列和主键信息需在连接关闭前读取
				info.setColumns(getColumns(dmd, info));
				// Columns and keys are loaded while dmd's connection is still open, since the
				// finally block below may close it.
				info.setPrimaryKeys(getPrimaryKeys(dmd, info));
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (needClose && con != null) {
					DBManager.close(con);
				}
			}
		} else {
			try {
				// 0 表示 Oracle
				if (DBManager.getDBMS() == 0) {
					info = OracleMetaDataHelper.getTableInfo(tableName);
				} else {
					throw new Exception("暂时不支持其它数据库的表结构获取");
				}
			} finally {
				if (needClose && con != null) {
					DBManager.close(con);
				}
			}
		}
		log.debug("表结构信息装载完");
		// A null result is not cached, so a missing table is looked up again on the next call.
		if (info != null) {
			tableCache.put(tableName, info);
		}
		return info;
	}

	/**
	 * 预装载所有表结构信息
	 * 
	 * @param con
	 * @throws Exception
	 */
	public synchronized static void loadAllTableInfos(Connection con, String catalog, String schema,
			Map<String, TableInfo> clientTableInfo) throws Exception {
		// A non-null clientTableInfo receives every loaded table instead of the shared cache,
		// which then stays untouched.
		boolean isClientTableInfo = false;
		if (clientTableInfo != null) {
			isClientTableInfo = true;
		}
		schema = StringUtil.isNull(schema) ? DBManager.getScheme(schema) : schema;
		schema = schema.toUpperCase();

		log.debug(new StringBuilder("装载表结构信息").append("[Catalog: ").append(StringUtil.isNull(catalog) ? "" : catalog)
				.append(", Schema: ").append(StringUtil.isNull(schema) ? "" : schema).append("]").toString());

		String metaLoadMethod = DBManager.getConfig().getStringConfig("meta.load.method", "sql");
		boolean needClose = false;
		if (con == null) {
			con = DBManager.getConnection();
			needClose = true;
		}
		if ("driver".equalsIgnoreCase(metaLoadMethod)) {
			DatabaseMetaData dmd = con.getMetaData();
			ResultSet rs = null;
			try {
				// A null table pattern asks the driver for every table in the catalog and schema.
				rs = dmd.getTables(catalog, schema, null, null);
				ResultSetBeanConverter<TableInfo> converter = new ResultSetBeanConverter(rs.getMetaData(),
						TableInfo.class);
				// Each table row costs two more metadata queries, one for its columns and one for
				// its keys, while the same connection stays open.
				while (rs.next()) {
					TableInfo info = new TableInfo();
					converter.convert(rs, info);
					info.setColumns(getColumns(dmd, info));
					info.setPrimaryKeys(getPrimaryKeys(dmd, info));
					if (isClientTableInfo) {
						// Keys are upper-cased like the cache keys, so either map can be searched
						// with an upper-case name.
						clientTableInfo.put(info.getTable_Name().toUpperCase(), info);
					} else {
						tableCache.put(info.getTable_Name().toUpperCase(), info);
					}
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (needClose && con != null) {
					DBManager.close(con);
				}
			}
		} else {
			try {
				if (isClientTableInfo) {
					// The sql branch passes the chosen target map to OracleMetaDataHelper, which
					// fills it using the same connection.
					OracleMetaDataHelper.loadAllTableInfo(con, clientTableInfo);
				} else {
					OracleMetaDataHelper.loadAllTableInfo(con, tableCache);
				}
			} finally {
				if (needClose && con != null) {
					DBManager.close(con);
				}
			}
		}
		log.debug("表结构信息装载完");
	}

	/**
	 * 装载主键信息
	 * 
	 * @param dmd
	 * @param table
	 * @return
	 * @throws Exception
	 */
	private static PrimaryKeyInfo[] getPrimaryKeys(DatabaseMetaData dmd, TableInfo table) throws Exception {
		// Builds one PrimaryKeyInfo per key row in the order the driver returns them; a table
		// without a primary key gives an empty array, not null.
		ResultSet rs = null;
		try {
			List<PrimaryKeyInfo> keyList = new ArrayList<PrimaryKeyInfo>();
			rs = dmd.getPrimaryKeys(table.getTable_Cat(), table.getTable_Schem(), table.getTable_Name());
			ResultSetBeanConverter<PrimaryKeyInfo> converter = new ResultSetBeanConverter(rs.getMetaData(),
					PrimaryKeyInfo.class);
			while (rs.next()) {
				PrimaryKeyInfo key = new PrimaryKeyInfo();
				converter.convert(rs, key);
				keyList.add(key);
			}
			return keyList.toArray(new PrimaryKeyInfo[keyList.size()]);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * 装载列信息
	 * 
	 * @param dmd
	 * @param table
	 * @return
	 * @throws Exception
	 */
	private static ColumnInfo[] getColumns(DatabaseMetaData dmd, TableInfo table) throws Exception {
		// A null column pattern returns every column of the table; each row becomes one
		// ColumnInfo, and a table with no rows gives an empty array.
		ResultSet rs = null;
		try {
			rs = dmd.getColumns(table.getTable_Cat(), table.getTable_Schem(), table.getTable_Name(), null);
			ResultSetBeanConverter<ColumnInfo> converter = new ResultSetBeanConverter(rs.getMetaData(),
					ColumnInfo.class);
			List<ColumnInfo> colList = new ArrayList<ColumnInfo>();
			while (rs.next()) {
				ColumnInfo c = new ColumnInfo();
				converter.convert(rs, c);
				colList.add(c);
			}
			return colList.toArray(new ColumnInfo[colList.size()]);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Returns the live shared map, so entries a caller adds or removes change what getTableInfo
	 * returns.
	 */
	public static Map<String, TableInfo> getTableCache() {
		return tableCache;
	}

	public static void main(String[] args) throws Exception {
		long id = QueryRunner.queryResultSet("select 1 from dual", QueryRunner.LONG_RESULT_HANDLER).longValue();
		System.out.println("=========" + id);
	}
}
