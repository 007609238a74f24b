/*
 * Reads table, column and primary-key metadata from SQL Server through the sp_tables, sp_columns
 * and sp_pkeys system procedures, each run by QueryRunner.call with a CallResultHandler that reads
 * the call's result set. For each table row, the handler at once runs getColumns and
 * getPrimaryKeys on the same connection and attaches their arrays to the TableInfo, so each table
 * costs three procedure calls. Column and key rows copy the table's catalog, owner and name, and
 * each column gets a Java type from SqlTypeMap.
 */
package com.renletro.foundation.dbutil.mssql;

import com.renletro.foundation.dbutil.CallResultHandler;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.SqlTypeMap;
import com.renletro.foundation.dbutil.meta.TableInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SqlServer的元数据辅助类
 */
public class MsSqlMetaDataHelper {
	private Log log = LogFactory.getLog(this.getClass());

	public final String GET_TABLE_SQL = "exec sp_tables";

	public final String GET_COLUMN_SQL = "exec sp_columns ";

	/**
	 * Joins sys.columns to sys.types on user_type_id, so every column row also carries its type's
	 * schema and name and its user-defined and assembly flags; main runs this query.
	 */
	public final String GET_COLUMN_SQL_2005 = "SELECT     SCHEMA_NAME(t.schema_id) AS type_schema" + "    ,t.name AS type_name" + "    ,t.is_user_defined"
			+ "    ,t.is_assembly_type," + "c.* FROM sys.columns AS c " + "JOIN "
			+ "sys.types AS t ON c.user_type_id=t.user_type_id";

	public final String GET_PRIMARYKEY_SQL = "exec sp_pkeys";

	public TableInfo getTableInfo(String tableName) throws Exception {
		// Passes a null connection, leaving the choice of connection to QueryRunner.call.
		return getTableInfo(null, tableName);
	}

	public TableInfo getTableInfo(final Connection con, String tableName) throws Exception {
		// The table name is the single procedure argument; only the first returned row becomes a
		// TableInfo, and null is returned when there is no row.
		return QueryRunner.call(con, "exec sp_tables  ? ", new String[] { tableName },
				new CallResultHandler<TableInfo>() {
					public TableInfo handle(CallableStatement cs) throws Exception {
						ResultSet rs = cs.getResultSet();
						if (rs != null && rs.next()) {
							TableInfo info = new TableInfo();

							info.setTable_Name(rs.getString("TABLE_NAME"));
							info.setTable_Cat(rs.getString("TABLE_QUALIFIER"));
							info.setTable_Schem(rs.getString("TABLE_OWNER"));
							info.setTable_Type(rs.getString("TABLE_TYPE"));

							info.setRemarks(rs.getString("REMARKS"));
							info.setColumns(getColumns(con, info));
							info.setPrimaryKeys(getPrimaryKeys(con, info));
							return info;
						}
						return null;
					}
				});
	}

	/**
	 * Fills the given map, or a new FastHashMap when it is null, and returns that same map so one
	 * map can collect several loads.
	 */
	public Map<String, TableInfo> loadAllTableInfo(final Connection con, Map<String, TableInfo> infos) throws Exception {
		if (infos == null)
			infos = new FastHashMap();
		loadAllTableInfoIn(con, infos);
		return infos;
	}

	private void loadAllTableInfoIn(final Connection con, final Map<String, TableInfo> tables) throws Exception {
		// Runs sp_tables with no arguments, so every table the procedure reports for the
		// connection is loaded.
		QueryRunner.call(con, "exec sp_tables", null, new CallResultHandler<Object>() {
			public Object handle(CallableStatement cs) throws Exception {
				ResultSet rs = cs.getResultSet();
				while (rs != null && rs.next()) {
					TableInfo info = new TableInfo();

					info.setTable_Name(rs.getString("TABLE_NAME"));
					info.setTable_Cat(rs.getString("TABLE_QUALIFIER"));
					info.setTable_Schem(rs.getString("TABLE_OWNER"));
					info.setTable_Type(rs.getString("TABLE_TYPE"));

					info.setRemarks(rs.getString("REMARKS"));
					info.setColumns(getColumns(con, info));
					info.setPrimaryKeys(getPrimaryKeys(con, info));
					// Keys are upper-cased table names, so lookups must upper-case too; tables
					// whose names differ only by owner or case share a key, and the later row
					// replaces the earlier one.
					tables.put(info.getTable_Name().toUpperCase(), info);
				}
				return null;
			}
		});
	}

	/**
	 * Returns an empty array, not null, when the procedure yields no rows; Column_Size comes from
	 * LENGTH and Decimal_Digits from SCALE.
	 */
	private ColumnInfo[] getColumns(final Connection con, final TableInfo table) throws Exception {
		return QueryRunner.call(con, "exec sp_columns  ?", new Object[] { table.getTable_Name() },
				new CallResultHandler<ColumnInfo[]>() {
					public ColumnInfo[] handle(CallableStatement cs) throws Exception {
						ResultSet rs = cs.getResultSet();
						List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
						SqlTypeMap typeMap = SqlTypeMap.getTypeMap(2);
						while (rs != null && rs.next()) {
							ColumnInfo c = new ColumnInfo();

							c.setColumn_Name(rs.getString("COLUMN_NAME"));
							c.setType_Name(rs.getString("TYPE_NAME"));
							c.setDecimal_Digits(rs.getInt("SCALE"));
							c.setColumn_Size(rs.getInt("LENGTH"));
							c.setSql_Data_Type(rs.getInt("SQL_DATA_TYPE"));
							c.setSql_DateTime_Sub(rs.getInt("SQL_DATETIME_SUB"));
							c.setChar_Octet_Length(rs.getInt("CHAR_OCTET_LENGTH"));
							c.setOrdinal_Position(rs.getInt("ORDINAL_POSITION"));
							c.setIs_NullAble(rs.getString("IS_NULLABLE"));
							c.setRemarks(rs.getString("REMARKS"));

							c.setTable_Cat(table.getTable_Cat());
							c.setTable_Name(table.getTable_Name());
							c.setTable_Schem(table.getTable_Schem());
							// Data_Type is derived from the type name, size and scale, so those
							// setters must run before this line.
							c.setData_Type(typeMap.getJavaType(c.getType_Name(), c.getColumn_Size(), c
									.getDecimal_Digits()));
							cols.add(c);
						}
						return cols.toArray(new ColumnInfo[cols.size()]);
					}
				});
	}

	private PrimaryKeyInfo[] getPrimaryKeys(final Connection con, final TableInfo table) throws Exception {
		// Each key row keeps its KEY_SEQ position within a composite key and gets the table's
		// catalog, owner and name copied in; an empty array means the table has no primary key.
		return QueryRunner.call(con, "exec sp_pkeys ?", new Object[] { table.getTable_Name() },
				new CallResultHandler<PrimaryKeyInfo[]>() {
					public PrimaryKeyInfo[] handle(CallableStatement cs) throws Exception {
						List<PrimaryKeyInfo> keys = new ArrayList<PrimaryKeyInfo>();
						ResultSet rs = cs.getResultSet();

						while (rs != null && rs.next()) {
							PrimaryKeyInfo k = new PrimaryKeyInfo();
							k.setColumn_Name(rs.getString("COLUMN_NAME"));
							k.setKey_Seq(rs.getShort("KEY_SEQ"));
							k.setPk_Name(rs.getString("PK_NAME"));

							k.setTable_Cat(table.getTable_Cat());
							k.setTable_Name(table.getTable_Name());
							k.setTable_Schem(table.getTable_Schem());
							keys.add(k);
						}

						return keys.toArray(new PrimaryKeyInfo[keys.size()]);
					}

					// Builds a ResultSetBeanConverter from the result set's metadata and applies
					// it to a new PrimaryKeyInfo for each row, collecting them into an array.
					public PrimaryKeyInfo[] handle(ResultSet rs) throws Exception {
						ResultSetMetaData rsmd = rs.getMetaData();
						ResultSetBeanConverter<PrimaryKeyInfo> converter = new ResultSetBeanConverter<PrimaryKeyInfo>(
								rsmd, PrimaryKeyInfo.class);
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
	 * Prints the name column of every row returned by GET_COLUMN_SQL_2005 to standard output,
	 * using QueryRunner.queryResultSet without an explicit connection.
	 */
	public static void main(String[] args) throws Exception {
		MsSqlMetaDataHelper h = new MsSqlMetaDataHelper();
		String sql = h.GET_COLUMN_SQL_2005;
		QueryRunner.queryResultSet(sql, new ResultSetHandler<Object>() {
			public Object handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					System.out.println(rs.getString("name"));
				}
				return null;
			}
		});
	}

}
