/*
 * Loads table structure (table row, columns and primary keys) and caches it by upper-cased table
 * name. The "meta.load.method" setting picks the path: "driver" reads JDBC DatabaseMetaData
 * through getColumns and getPrimaryKeys, while any other value (default "sql") hands off to the
 * Oracle or SQL Server helper chosen by DBManager.getDBMS(). getTableInfo checks the shared static
 * cache before opening any connection, then stores what it loads. loadAllTableInfos fills either
 * that shared cache or a map the caller passes in. reloadTable, getTableInfo and loadAllTableInfos
 * are synchronized on the class.
 */
package com.renletro.foundation.dbutil.meta;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.mssql.MsSqlMetaDataHelper;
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
 * 通过数据库的MetaData获得表及表字段的结构信息。
 */
public class MetaDataHelper {
	private static Log log = LogFactory.getLog(MetaDataHelper.class);

	/**
	 * Shared cache keyed only by upper-cased table name; catalog and schema are not part of the
	 * key, so equal table names in two schemas share one entry.
	 */
	private static Map<String, TableInfo> tableCache = new FastHashMap();

	private static Map<Object, Map<String, TableInfo>> tableCaches = new FastHashMap();

	/**
	 * 重新加载指定表的结构信息
	 */
	public static synchronized void reloadTable(String tableName)
			throws Exception {
		if (tableName == null) {
			return;
		}
		// Upper-cased to match the keys getTableInfo stores, so the next getTableInfo call for
		// this table reads the database again.
		tableCache.remove(tableName.toUpperCase());
	}

	public static synchronized TableInfo getTableInfo(String catalog,
			String scheme, String tableName) throws Exception {
		return getTableInfo(null, catalog, scheme, tableName);
	}

	/**
	 * 获得表tableName结构信息
	 */
	public static synchronized TableInfo getTableInfo(Connection con,
			String catalog, String scheme, String tableName) throws Exception {
		if (StringUtil.isNull(tableName)) {
			return null;
		}
		// Makes the cache lookup case-insensitive, e.g. "orders" and "ORDERS" hit the same entry.
		tableName = tableName.toUpperCase();
		// An empty schema falls back to DBManager.getScheme; the result is upper-cased only when
		// non-null.
		scheme = StringUtil.isNull(scheme) ? DBManager.getScheme(scheme)
				: scheme;
		scheme = scheme == null ? null : scheme.toUpperCase();

		// A cache hit returns before any connection is opened or config is read, whatever catalog
		// and schema were passed.
		if (tableCache.containsKey(tableName)) {
			return tableCache.get(tableName);
		}

		log.debug(new StringBuilder()
				.append("[装载表结构信:[Catalog: ")
				.append(StringUtil.isNull(catalog) ? "" : catalog)
				.append(", Schema: ")
				.append(StringUtil.isNull(scheme) ? "" : scheme)
				.append(", Table: ")
				.append(tableName).append("]").toString());

		String metaLoadMethod = DBManager.getConfig().getStringConfig(
				"meta.load.method", "sql");

		// Set only when this method opened the connection, so the finally blocks close their own
		// connection and leave a caller's connection open.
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
				// A null types array asks for every table type; only the first matching row is
				// used.
				rs = dmd.getTables(catalog, scheme, tableName, null);
				ResultSetBeanConverter converter = new ResultSetBeanConverter(rs
						.getMetaData(), TableInfo.class);

				if (rs.next()) {
					converter.convert(rs, info);
				} else {
					// No matching table returns null without caching; the finally block still
					// closes the result set and any own connection.
					return null;
				}

				// Columns and keys are looked up with the catalog, schema and name read back from
				// the driver row, not with the arguments.
				info.setColumns(getColumns(dmd, info));
				info.setPrimaryKeys(getPrimaryKeys(dmd, info));

				tableCache.put(tableName, info);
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
			// DBMS code 0 uses the Oracle helper, 2 the SQL Server helper, and any other code
			// throws; the helpers receive only the table name.
			switch (DBManager.getDBMS()) {
			case 0: // Oracle
				info = new OracleMetaDataHelper().getTableInfo(tableName);
				break;
			case 2: // SQL Server
				info = new MsSqlMetaDataHelper().getTableInfo(tableName);
				break;
			default:
				throw new Exception("暂时不支持其它数据库的表结构获取");
			}
			} finally {
				if (needClose && con != null) {
					DBManager.close(con);
				}
			}
		}
		log.debug("表结构信息装载完");
		// A null result is not cached, so a missing table is looked up again on every call.
		if (info != null) {
			tableCache.put(tableName, info);
		}
		return info;
	}

	/**
	 * 获得所有表的表结构
	 */
	public static synchronized void loadAllTableInfos(Connection con,
			String catalog, String scheme,
			Map<String, TableInfo> clientTableInfo) throws Exception {
		// With a null clientTableInfo, entries go into the shared cache; otherwise they go into
		// the caller's map.
		Map<String, TableInfo> cachMap = (clientTableInfo == null) ? tableCache
				: clientTableInfo;

		scheme = StringUtil.isNull(scheme) ? DBManager.getScheme(scheme)
				: scheme;

		// Unlike getTableInfo, there is no null check here, so a null schema from
		// DBManager.getScheme throws NullPointerException.
		scheme = scheme.toUpperCase();

		log.debug(new StringBuilder()
				.append("装载表结构信息")
				.append("[Catalog: ")
				.append(StringUtil.isNull(catalog) ? "" : catalog)
				.append(", Schema: ")
				.append(StringUtil.isNull(scheme) ? "" : scheme).append("]")
				.toString());

		String metaLoadMethod = DBManager.getConfig().getStringConfig(
				"meta.load.method", "sql");

		boolean needClose = false;
		ResultSet rs = null;
		if (con == null) {
			con = DBManager.getConnection();
			needClose = true;
		}
		try {
			if ("driver".equalsIgnoreCase(metaLoadMethod)) {
				DatabaseMetaData dmd = con.getMetaData();
				// A null table pattern lists every table in the schema.
				rs = dmd.getTables(catalog, scheme, null, null);
				ResultSetBeanConverter converter = new ResultSetBeanConverter(
						rs.getMetaData(), TableInfo.class);

				while (rs.next()) {
					TableInfo info = new TableInfo();
					converter.convert(rs, info);

					info.setColumns(getColumns(dmd, info));
					info.setPrimaryKeys(getPrimaryKeys(dmd, info));

					// Keyed by the upper-cased TABLE_NAME, so an entry with the same name is
					// replaced.
					cachMap.put(info.getTable_Name().toUpperCase(), info);
				}
			} else {
				switch (DBManager.getDBMS()) {
				case 0: // Oracle
					new OracleMetaDataHelper().loadAllTableInfo(con, cachMap);
					break;
				case 2: // SQL Server
					new MsSqlMetaDataHelper().loadAllTableInfo(con, cachMap);
					break;
				default:
					throw new Exception("暂时不支持当前数据库的表结构获取");
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if ((needClose) && (con != null)) {
				DBManager.close(con);
			}
		}
		log.debug("表结构信息装载完");
	}

	/**
	 * 获得表的主键信息
	 */
	private static PrimaryKeyInfo[] getPrimaryKeys(DatabaseMetaData dmd,
			TableInfo table) throws Exception {
		ResultSet rs = null;
		try {
			// Stays empty for a table without a primary key, giving a zero-length array.
			List keyList = new ArrayList();
			rs = dmd.getPrimaryKeys(table.getTable_Cat(), table
					.getTable_Schem(), table.getTable_Name());
			ResultSetBeanConverter converter = new ResultSetBeanConverter(rs
					.getMetaData(), PrimaryKeyInfo.class);
			while (rs.next()) {
				PrimaryKeyInfo key = new PrimaryKeyInfo();
				converter.convert(rs, key);
				keyList.add(key);
			}

			return (PrimaryKeyInfo[]) keyList
					.toArray(new PrimaryKeyInfo[keyList.size()]);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * 获得表字段结构
	 */
	private static ColumnInfo[] getColumns(DatabaseMetaData dmd, TableInfo table)
			throws Exception {
		ResultSet rs = null;
		try {
			// A null column pattern returns every column; each row is copied into a ColumnInfo by
			// ResultSetBeanConverter.
			rs = dmd.getColumns(table.getTable_Cat(), table.getTable_Schem(),
					table.getTable_Name(), null);
			ResultSetBeanConverter converter = new ResultSetBeanConverter(rs
					.getMetaData(), ColumnInfo.class);
			List colList = new ArrayList();
			while (rs.next()) {
				ColumnInfo c = new ColumnInfo();
				converter.convert(rs, c);
				colList.add(c);
			}
			return (ColumnInfo[]) colList.toArray(new ColumnInfo[colList.size()]);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Returns the live shared map, not a copy, so changes to it affect later getTableInfo lookups.
	 */
	public static Map<String, TableInfo> getTableCache() {
		return tableCache;
	}

	public static void main(String[] args) throws Exception {
		// Runs one scalar query through QueryRunner and prints the long value.
		long id = QueryRunner.queryResultSet("select 1 from dual",
				QueryRunner.LONG_RESULT_HANDLER).longValue();
		System.out.println("=========" + id);
	}
}
