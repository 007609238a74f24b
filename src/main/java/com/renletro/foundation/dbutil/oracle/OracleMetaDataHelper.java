/*
 * Reads Oracle's data dictionary views for the current schema and maps their rows onto TableInfo,
 * ColumnInfo and PrimaryKeyInfo beans through ResultSetBeanConverter. getTableInfo looks up one
 * table and then runs one column query and one primary key query for it. loadAllTableInfo runs
 * three whole-schema queries and groups the rows, sorted by table name, into one shared map keyed
 * by upper-case table name. Every column's Java type is resolved through the SqlTypeMap for the
 * DBMS that DBManager reports.
 */
package com.renletro.foundation.dbutil.oracle;

import com.alibaba.fastjson.JSON;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.SqlTypeMap;
import com.renletro.foundation.dbutil.meta.TableInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleMetaDataHelper {
	private static Log log = LogFactory.getLog(OracleMetaDataHelper.class);

	/**
	 * The "WHERE 1=1" lets callers append conditions that start with AND without checking whether
	 * a WHERE clause is already there.
	 */
	public static final String GET_TABLE_SQL = "SELECT * FROM USER_TABLES WHERE 1=1";

	/**
	 * The aliases line up with the ColumnInfo getters used below, such as getType_Name and
	 * getDecimal_Digits. A null DATA_SCALE becomes 0, and NULLABLE 'Y' or 'N' becomes 'YES' or
	 * 'NO'. The join on both column and table name pairs each column with its own comment row.
	 */
	public static final String GET_COLUMN_SQL = "SELECT a.COLUMN_NAME AS column_Name,"
			+ "       a.DATA_TYPE      AS type_Name,"
			+ "       a.DATA_LENGTH    AS column_Size,"
			+ "       (CASE WHEN a.DATA_SCALE IS NULL THEN 0 ELSE a.DATA_SCALE END)     AS decimal_Digits,"
			+ "       (CASE WHEN a.NULLABLE='Y' THEN 'YES' ELSE 'NO' END)       AS is_NullAble,"
			+ "       b.COMMENTS       AS remarks," + "       b.TABLE_NAME     AS TABLE_NAME "
			+ " FROM USER_TAB_COLUMNS a, USER_COL_COMMENTS b" + " WHERE a.COLUMN_NAME = b.COLUMN_NAME"
			+ "   AND a.TABLE_NAME = b.TABLE_NAME";

	/**
	 * POSITION is the column's place within its constraint, exposed as key_Seq. On its own this
	 * query returns columns of every constraint kind, so callers add a filter for primary keys.
	 */
	public static final String GET_PRIMARYKEY_SQL = "SELECT OWNER AS OWNER, CONSTRAINT_NAME AS pk_Name, TABLE_NAME AS table_Name, COLUMN_NAME AS column_Name, POSITION AS key_Seq FROM USER_CONS_COLUMNS WHERE 1=1";

	// 获取表的信息包括字段和主键
	public static TableInfo getTableInfo(String tableName) throws Exception {
		// The null connection is passed on to QueryRunner unchanged.
		return getTableInfo(null, tableName);
	}

	// 获取表的信息包括字段和主键
	public static TableInfo getTableInfo(Connection con, String tableName) throws Exception {
		// The name is bound as a parameter and compared exactly, with no case folding.
		TableInfo table = QueryRunner.queryBean(con, GET_TABLE_SQL + " AND TABLE_NAME=?", new Object[] { tableName },
				TableInfo.class);
		// Null means no row in USER_TABLES has this exact name; Oracle stores unquoted names in
		// upper case.
		if (table == null)
			return table;
		// Both lookups use the name as stored in USER_TABLES rather than the caller's string.
		table.setColumns(getColumns(con, table));
		table.setPrimaryKeys(getPrimaryKeys(con, table));
		return table;
	}

	// 加载所有表的信息
	public static Map<String, TableInfo> loadAllTableInfo(Connection con, Map<String, TableInfo> infos)
			throws Exception {
		// A null map gets a new FastHashMap; otherwise the given map is filled and returned.
		if (infos == null) {
			infos = new FastHashMap();
		}
		// The map is filled in place, so entries already present stay unless a table of the same
		// upper-case name replaces them.
		loadAllTableInfoIn(con, infos);
		return infos;
	}

	/**
	 * Tables load first because the column and key passes only attach to tables already in the
	 * map. Rows for other tables are dropped.
	 */
	private static void loadAllTableInfoIn(Connection con, final Map<String, TableInfo> tables) throws Exception {
		// 先加载表信息
		QueryRunner.queryResultSet(con, GET_TABLE_SQL, new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet rs) throws Exception {
				ResultSetMetaData rsmd = rs.getMetaData();
				// Metadata is read once, so a single converter serves every row of the result set.
				ResultSetBeanConverter<TableInfo> converter = new ResultSetBeanConverter<TableInfo>(rsmd,
						TableInfo.class);
				while (rs.next()) {
					TableInfo info = new TableInfo();
					converter.convert(rs, info);
					// Keys are upper-cased so the later passes, which also upper-case names, find
					// them.
					tables.put(info.getTable_Name().toUpperCase(), info);
				}
				return null;
			}
		});
		// 加载字段信息
		QueryRunner.queryResultSet(con, GET_COLUMN_SQL + " ORDER BY a.TABLE_NAME ASC", new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet rs) throws Exception {
				ResultSetBeanConverter<ColumnInfo> converter = new ResultSetBeanConverter<ColumnInfo>(rs.getMetaData(),
						ColumnInfo.class);
				List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
				// The type map is fetched once per pass, not once per row.
				SqlTypeMap typeMap = SqlTypeMap.getTypeMap(DBManager.getDBMS());
				String lastTableName = null;
				while (rs.next()) {
					ColumnInfo col = new ColumnInfo();
					converter.convert(rs, col);
					col.setData_Type(typeMap.getJavaType(col.getType_Name(), col.getColumn_Size(),
							col.getDecimal_Digits()));
					// A group is flushed when the table name changes. On the first row
					// lastTableName is null and cols is empty, so nothing is flushed.
					if (!col.getTable_Name().equalsIgnoreCase(lastTableName) && cols.size() > 0) {
						// lastTableName is already upper case, so it matches the map keys.
						// USER_TAB_COLUMNS also lists the columns of views, which have no
						// USER_TABLES row, so their groups find no table here.
						TableInfo table = tables.get(lastTableName);
						if (table != null)
							table.setColumns(cols.toArray(new ColumnInfo[cols.size()]));
						// toArray has already copied the list into a new array, so clearing the
						// list leaves the stored columns intact.
						cols.clear();
					}
					cols.add(col);
					// Example with rows A.ID, A.NAME, B.ID: when B.ID arrives, its table name
					// differs from "A" and cols holds two entries, so A gets [ID, NAME] and cols
					// restarts with B's column.
					lastTableName = col.getTable_Name().toUpperCase();
				}
				// 最后一个表的字段
				if (cols.size() > 0) {
					// The last group never meets a change of table name inside the loop, so it is
					// stored here.
					TableInfo table = tables.get(lastTableName);
					if (table != null)
						table.setColumns(cols.toArray(new ColumnInfo[cols.size()]));
				}
				return null;
			}
		});
		// 加载主键信息
		QueryRunner.queryResultSet(con, GET_PRIMARYKEY_SQL
				+ " AND CONSTRAINT_NAME IN (SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'P')"
				+ " ORDER BY TABLE_NAME ASC", new ResultSetHandler<Object>() {
			// The IN subquery keeps only constraints of type 'P', which leaves out unique and
			// foreign keys. The sort by TABLE_NAME is what makes the grouping below correct.
			@Override
			public Object handle(ResultSet rs) throws Exception {
				ResultSetBeanConverter<PrimaryKeyInfo> converter = new ResultSetBeanConverter<PrimaryKeyInfo>(
						rs.getMetaData(), PrimaryKeyInfo.class);
				List<PrimaryKeyInfo> keys = new ArrayList<PrimaryKeyInfo>();
				String lastTableName = null;
				while (rs.next()) {
					PrimaryKeyInfo key = new PrimaryKeyInfo();
					converter.convert(rs, key);
					// The grouping rule is the same as in the column pass: a group is stored when
					// the table name changes.
					if (!key.getTable_Name().equalsIgnoreCase(lastTableName) && keys.size() > 0) {
						TableInfo table = tables.get(lastTableName);
						if (table != null)
							table.setPrimaryKeys(keys.toArray(new PrimaryKeyInfo[keys.size()]));
						keys.clear();
					}
					keys.add(key);
					lastTableName = key.getTable_Name().toUpperCase();
				}
				// 最后一个表的主键
				if (keys.size() > 0) {
					TableInfo table = tables.get(lastTableName);
					if (table != null)
						table.setPrimaryKeys(keys.toArray(new PrimaryKeyInfo[keys.size()]));
				}
				return null;
			}
		});
	}

	private static ColumnInfo[] getColumns(Connection con, TableInfo table) throws Exception {
		// COLUMN_ID puts the columns in the order of the table definition.
		return QueryRunner.queryResultSet(con,
				GET_COLUMN_SQL + " AND a.TABLE_NAME = ? ORDER BY a.COLUMN_ID", new Object[] { table.getTable_Name() },
				new ResultSetHandler<ColumnInfo[]>() {
					@Override
					public ColumnInfo[] handle(ResultSet rs) throws Exception {
						ResultSetMetaData rsmd = rs.getMetaData();
						ResultSetBeanConverter<ColumnInfo> converter = new ResultSetBeanConverter<ColumnInfo>(rsmd,
								ColumnInfo.class);
						List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
						// The type map comes from the DBMS DBManager reports, not from this class.
						SqlTypeMap typeMap = SqlTypeMap.getTypeMap(DBManager.getDBMS());
						while (rs.next()) {
							ColumnInfo col = new ColumnInfo();
							converter.convert(rs, col);
							col.setData_Type(typeMap.getJavaType(col.getType_Name(), col.getColumn_Size(),
									col.getDecimal_Digits()));
							cols.add(col);
						}
						// A table with no matching rows yields a zero-length array, not null.
						return cols.toArray(new ColumnInfo[cols.size()]);
					}
				});
	}

	private static PrimaryKeyInfo[] getPrimaryKeys(Connection con, TableInfo table) throws Exception {
		// The "=" subquery needs at most one primary key constraint per table, which Oracle
		// enforces. A table without one yields an empty array.
		return QueryRunner.queryResultSet(con,
				GET_PRIMARYKEY_SQL + " AND CONSTRAINT_NAME = "
						+ "(SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS WHERE TABLE_NAME = ? AND CONSTRAINT_TYPE = 'P')",
				new Object[] { table.getTable_Name() }, new ResultSetHandler<PrimaryKeyInfo[]>() {
					@Override
					public PrimaryKeyInfo[] handle(ResultSet rs) throws Exception {
						ResultSetMetaData rsmd = rs.getMetaData();
						ResultSetBeanConverter<PrimaryKeyInfo> converter = new ResultSetBeanConverter<PrimaryKeyInfo>(
								rsmd, PrimaryKeyInfo.class);
						// There is no ORDER BY here, so key columns come in the order the database
						// returns them, with key_Seq giving their place in the key.
						List<PrimaryKeyInfo> cols = new ArrayList<PrimaryKeyInfo>();
						while (rs.next()) {
							PrimaryKeyInfo col = new PrimaryKeyInfo();
							converter.convert(rs, col);
							cols.add(col);
						}
						return cols.toArray(new PrimaryKeyInfo[cols.size()]);
					}
				});
	}

	/**
	 * Loads the whole schema into a new map and prints it as JSON with fastjson.
	 */
	public static void main(String[] args) throws Exception {
		// This uses a null connection, the same way getTableInfo(String) does.
		Map<String, TableInfo> tables = loadAllTableInfo(null, null);
		System.out.println(JSON.toJSONString(tables));
	}

}
