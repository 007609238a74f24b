/*
 * Builds Oracle-style DDL strings from TableInfo and ColumnInfo and runs them with
 * QueryRunner.update. getColumnExp formats every column definition used by create, add and modify:
 * "name type(size[,scale]) [DEFAULT x] NULL|NOT NULL". modifyColumn(Connection, ...) redefines a
 * column while keeping its data by running add, copy, drop, add, copy and drop statements in order
 * on one connection.
 */
package com.renletro.foundation.dbutil.meta;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;

import java.sql.Connection;
import java.sql.Types;

/**
 * 表格创建标准实现
 */
public class StandarTableCreator implements ITableCreator {

	/**
	 * 获取创建表格的SQL语句，如果没有列则返回null
	 */
	@Override
	public String getCreateTableSql(Connection con, TableInfo table) {
		String sql = "CREATE TABLE " + table.getTable_Name() + "(";
		ColumnInfo[] cols = table.getColumns();

		if (cols == null || cols.length == 0) {
			return null;
		}
		// counter only decides whether a comma goes before a column. Columns A and B give "CREATE
		// TABLE T(A ...,B ...".
		int counter = 0;
		for (ColumnInfo c : cols) {
			if (counter == 0) {
				sql += getColumnExp(c);
			} else {
				sql += "," + getColumnExp(c);
			}

			counter++;
		}

		// The key is added as a constraint inside the same parentheses. For example, with ID
		// NUMBER size 10 scale 0 not nullable and NAME VARCHAR2 size 20 nullable, the result is
		// "CREATE TABLE T(ID NUMBER(10) NOT NULL,NAME VARCHAR2(20) NULL, PRIMARY KEY (ID))".
		PrimaryKeyInfo[] keys = table.getPrimaryKeys();
		if (keys != null && keys.length > 0) {
			counter = 0;
			sql += ", PRIMARY KEY (";

			for (PrimaryKeyInfo k : keys) {
				if (counter == 0) {
					sql += k.getColumn_Name();
				} else {
					sql += "," + k.getColumn_Name();
				}

				counter++;
			}
			sql += ")";
		}

		// Closes the column list opened when the "CREATE TABLE name(" prefix was built.
		sql += ")";

		return sql;
	}

	/**
	 * 创建表格
	 * 
	 * @param con
	 * @param table
	 * @throws Exception
	 */
	@Override
	public void createTable(Connection con, TableInfo table) throws Exception {
		String sql = this.getCreateTableSql(con, table);
		QueryRunner.update(con, sql);
	}

	/**
	 * @param con
	 * @param table
	 * @param addColumns
	 * @param dropColumns
	 * @param alterColumns
	 * @throws Exception
	 */
	@Override
	public void alterTable(Connection con, TableInfo table, ColumnInfo[] addColumns, ColumnInfo[] dropColumns,
			ColumnInfo[] alterColumns) throws Exception {
		// Returns without touching the database when all three arrays are null or empty.
		if ((addColumns == null || addColumns.length == 0) && (dropColumns == null || dropColumns.length == 0)
				&& (alterColumns == null || alterColumns.length == 0)) {
			return;
		}
		String sql = "ALTER TABLE " + table.getTable_Name();

		// All clauses go into one ALTER TABLE statement, in the order add, drop, modify, each with
		// its own keyword. For example: "ALTER TABLE T ADD C1 VARCHAR2(10) NULL DROP COLUMN C2".
		if (addColumns != null) {
			for (ColumnInfo c : addColumns) {
				sql += " ADD " + getColumnExp(c);
			}
		}
		// 删除
		if (dropColumns != null) {
			for (ColumnInfo c : dropColumns) {
				sql += " DROP COLUMN " + c.getColumn_Name();
			}
		}
		if (alterColumns != null) {
			for (ColumnInfo c : alterColumns) {
				sql += " MODIFY " + getColumnExp(c);
			}
		}

		QueryRunner.update(con, sql);
	}

	/**
	 * @param con
	 * @param table
	 * @param addColumns
	 * @param dropColumns
	 * @param alterColumns
	 * @throws Exception
	 */
	@Override
	public void alterTable(Connection con, TableInfo table, String[] addColumns, String[] dropColumns,
			String[] alterColumns) throws Exception {
		if ((addColumns == null || addColumns.length == 0) && (dropColumns == null || dropColumns.length == 0)
				&& (alterColumns == null || alterColumns.length == 0)) {
			return;
		}

		String sql = "ALTER TABLE " + table.getTable_Name();

		// Each name is looked up in the table's columns array through getColumn, ignoring case. If
		// no column matches, getColumnExp gets null and adds an empty definition after the
		// keyword. Drop clauses use the given name directly.
		if (addColumns != null) {
			for (String c : addColumns) {
				ColumnInfo col = getColumn(table, c);
				sql += " ADD " + getColumnExp(col);
			}
		}
		// 删除
		if (dropColumns != null) {
			for (String c : dropColumns) {
				ColumnInfo col = getColumn(table, c);

				sql += " DROP COLUMN " + c;
			}
		}
		if (alterColumns != null) {
			for (String c : alterColumns) {
				ColumnInfo col = getColumn(table, c);

				sql += " MODIFY " + getColumnExp(col);
			}
		}

		QueryRunner.update(con, sql);
	}

	/**
	 * @param tableName
	 * @param colName
	 * @param col
	 * @param oldColName
	 * @throws Exception
	 */
	public void modifyColumn(String tableName, String colName, String col, String oldColName) throws Exception {

		// These statements go through QueryRunner.update without a connection argument. The values
		// are first moved to a temporary column and the column is set to null, so the MODIFY runs
		// on an empty column; the values are then copied back and the temporary column is dropped.
		QueryRunner.update("alter table " + tableName + " add(rdcptemp_" + oldColName + ")");
		QueryRunner.update("update " + tableName + " set rdcptemp_" + colName + " = " + colName);

		QueryRunner.update("update " + tableName + " set " + colName + " = null");

		QueryRunner.update("alter table " + tableName + " modify (" + col + ")");
		QueryRunner.update("update " + tableName + " set " + colName + " = rdcptemp_" + colName);
		QueryRunner.update("alter table " + tableName + " drop column rdcptemp_" + colName);

	}

	/**
	 * 修改表
	 * 
	 * @param table
	 *            表配置
	 * @param newCol
	 *            新建列
	 * @param oldCol
	 *            修改的列
	 */
	public void modifyColumn(TableInfo table, ColumnInfo newCol, ColumnInfo oldCol) throws Exception {
		// The existing column's name is the column that is changed, and newCol's full definition
		// is what MODIFY applies.
		modifyColumn(table.getTable_Name(), oldCol.getColumn_Name(), getColumnExp(newCol), getColumnExp(oldCol));
	}

	/**
	 * 修改表
	 * 
	 * @param con
	 *            数据库连接
	 * @param table
	 *            表配置
	 * @param newCol
	 *            新建列
	 * @param oldCol
	 *            修改的列
	 */
	@Override
	public void modifyColumn(Connection con, TableInfo table, ColumnInfo oldCol, ColumnInfo newCol) throws Exception {

		// If either column is null, nothing happens.
		if (oldCol == null || newCol == null) {
			return;
		}

		// The temporary column copies oldCol's definition, made nullable, under a "TMP_COL_$"
		// prefix. It can therefore hold the old values while oldCol is dropped.
		ColumnInfo tmpCol = oldCol.copy();
		tmpCol.setColumn_Name("TMP_COL_$" + oldCol.getColumn_Name());
		tmpCol.setIs_NullAble("YES");

		// A connection opened here is closed in the finally block. A connection passed in by the
		// caller is left open and stays the caller's to close.
		boolean needClose = false;
		if (con == null) {
			con = DBManager.getConnection();
			needClose = true; // 需要关闭连接
		}

		// The order matters: the data must be copied into the temporary column before oldCol is
		// dropped, and newCol must exist before the second copy. Each step runs as a separate
		// statement on the same connection.
		try {

			// 添加临时列
			addColumn(con, table, tmpCol);

			// 拷贝数据到临时列
			copyColumnData(con, table.getTable_Name(), oldCol.getColumn_Name(), tmpCol.getColumn_Name());

			// 删除旧的列
			dropColumn(con, table, oldCol);

			// 添加新的列
			addColumn(con, table, newCol);

			// 拷贝数据到新列
			copyColumnData(con, table.getTable_Name(), tmpCol.getColumn_Name(), newCol.getColumn_Name());

			// 删除临时列
			dropColumn(con, table, tmpCol);
		} finally {
			if (needClose) {
				DBManager.close(con);
			}
		}
	}

	/**
	 * 拷贝数据
	 * 
	 * @param con
	 * @param tableName
	 * @param fromCol
	 * @param toCol
	 * @throws Exception
	 */
	private void copyColumnData(Connection con, String tableName, String fromCol, String toCol) throws Exception {
		// Copies every row, because the UPDATE has no WHERE clause, so toCol must accept fromCol's
		// values.
		String sql = "UPDATE " + tableName + " SET " + toCol + "=" + fromCol;
		QueryRunner.update(con, sql);
	}

	/**
	 * 添加表字段
	 */
	@Override
	public void addColumn(Connection con, TableInfo table, ColumnInfo newCol) throws Exception {
		// Uses the parenthesised form, for example "ALTER TABLE T ADD (C VARCHAR2(10) NULL)".
		String sql = "ALTER TABLE " + table.getTable_Name() + " ADD (" + getColumnExp(newCol) + ")";
		QueryRunner.update(con, sql);
	}

	/**
	 * 删除表字段
	 */
	@Override
	public void dropColumn(Connection con, TableInfo table, ColumnInfo col) throws Exception {
		String sql = "ALTER TABLE " + table.getTable_Name() + " DROP COLUMN " + col.getColumn_Name();
		QueryRunner.update(con, sql);
	}

	/**
	 * 修改列名
	 */
	public void renameColumn(TableInfo table, String col, String currCol) throws Exception {
		// The third argument is the current name and the second the new one. The statement runs
		// without a connection argument.
		QueryRunner.update("alter table " + table.getTable_Name() + " rename column " + currCol + " to " + col);
	}

	/**
	 * Searches the columns array in order, ignoring case, and the first match wins. A null name or
	 * a null array gives null.
	 */
	protected ColumnInfo getColumn(TableInfo info, String colName) {
		if (colName == null) {
			return null;
		}

		ColumnInfo[] cols = info.getColumns();
		if (cols == null) {
			return null;
		}
		for (ColumnInfo c : cols) {
			if (colName.equalsIgnoreCase(c.getColumn_Name())) {
				return c;
			}
		}
		return null;
	}

	private String getColumnExp(ColumnInfo col) {
		// A null column gives an empty string, so callers end up with the bare keyword and nothing
		// after it.
		if (col == null) {
			return "";
		} else {
			String str = col.getColumn_Name() + " " + col.getType_Name();
			// Whether a size follows the type depends on the Types code. For example, a VARCHAR
			// column NAME of type VARCHAR2 and size 50 gives "NAME VARCHAR2(50)".
			switch (col.getData_Type()) {
			case Types.VARCHAR: // 12
			case Types.CHAR: // 1
			case Types.NCHAR: // -15
			case Types.NVARCHAR: {
				str += "(" + col.getColumn_Size() + ")";
				break;
			}
			case Types.INTEGER: // 4
			case Types.DOUBLE: // 8
			case Types.BIGINT: // -5
			case Types.FLOAT: // 6
			case Types.REAL: // 7
			case Types.NUMERIC: // 2
			case Types.DECIMAL: // 3
			case Types.TINYINT: // -6
			case Types.SMALLINT: { // 5
				// The scale is added only when it is above zero: size 10 with scale 2 gives
				// "(10,2)", and scale 0 gives "(10)". getDecimal_Digits must not be null for
				// numeric types, since intValue is called on it.
				str += "(" + col.getColumn_Size();

				if (col.getDecimal_Digits().intValue() > 0) {
					str += "," + col.getDecimal_Digits();
				}
				str += ")";

				break;
			}
			default:
				// Other codes get no size, except a type name of nvarchar2 (in any case), which
				// gets its size whatever the code.
				if ("nvarchar2".equalsIgnoreCase(col.getType_Name())) { // nvarchar2类型同样需要带上长度
					str = str + "(" + col.getColumn_Size() + ")";
				}
			}
			// The default text is added exactly as given, so a string default must carry its own
			// quotes.
			if (col.getColumn_Def() != null) {
				str = str + " DEFAULT " + col.getColumn_Def();
			}
			// Only "YES", in any case, gives NULL; a null value or any other value gives NOT NULL.
			if ("YES".equalsIgnoreCase(col.getIs_NullAble())) {
				str = str + " NULL";
			} else {
				str = str + " NOT NULL";
			}
			return str;
		}
	}
}
