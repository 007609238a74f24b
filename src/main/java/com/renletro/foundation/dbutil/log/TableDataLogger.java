/*
 * Copies the current rows of a table, matched on the given key columns, into a log table together
 * with a generated id, a user id, a timestamp and a note. If the log table does not exist, it is
 * created from the source table's metadata: four log columns come first and LOG_ID is the key. A
 * "<log table>_SEQ" sequence is created once per name per process, tracked in a static map, and
 * its NEXTVAL supplies LOG_ID in the INSERT ... SELECT.
 */
package com.renletro.foundation.dbutil.log;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.ITableCreator;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Map;

import org.apache.commons.collections.FastHashMap;

/**
 * 表记录日志记录器<br>
 * 记录表的操作日志<br>
 *
 */
public class TableDataLogger {
	/**
	 * 表创建器
	 */
	private static ITableCreator tableCreator = new StandarTableCreator();
	/**
	 * 加载标识<br>
	 * 默认为false
	 */
	private static boolean loadFlag = false;
	/**
	 * 已创建的序列<br>
	 * key:序列名称（大写）<br>
	 */
	private static Map<String, String> sequenceFlag = new FastHashMap();

	/**
	 * 记录数据
	 * 
	 * @param con
	 *            数据库连接
	 * @param tableName
	 *            原表
	 * @param logTableName
	 *            日志表<br>
	 *            如果没有指定，则默认为在原表后面加上_LOG<br>
	 * @param keys
	 *            记录标的主键,可以是联合主键,此参数必须指定<br>
	 * @param keyValues
	 *            主键值
	 * @throws Exception
	 */
	public static void logTableData(Connection con, String tableName, String logTableName, long userId, String note,
			String[] keys, Object[] keyValues) throws Exception {
		// keyValues may be longer than keys, but only the first keys.length values are bound; for
		// keys {"ID"} and values {5, "x"}, only 5 is used.
		if (keys == null || keys.length == 0) {
			throw new Exception("\u5fc5\u987b\u6307\u5b9a\u4e3b\u952e\u5b57\u6bb5");
		} else if (keyValues == null || keyValues.length == 0 || (keys.length > keyValues.length)) {
			throw new Exception("\u5fc5\u987b\u6307\u5b9a\u4e3b\u952e\u7684\u503c\uff0c\u4e14\u4e3b\u952e\u7684\u503c\u6570\u91cf\u4e0d\u80fd\u5c11\u4e8e\u4e3b\u952e\u5b57\u6bb5\u6570\u91cf");
		}

		TableInfo table = MetaDataHelper.getTableInfo(con, null, null, tableName);

		if (StringUtil.isNull(logTableName)) {
			// For example, "ORDERS" becomes "ORDERS_LOG".
			logTableName = tableName + "_LOG";
		}

		TableInfo logTable = MetaDataHelper.getTableInfo(con, null, null, logTableName);

		// If no metadata is found for the source table, nothing is logged and no error is raised.
		if (table == null) {
			return;
		}

		if (logTable == null) {
			// The log table definition starts from the object that ClassUtils.copyObject returns
			// for the source metadata and is then renamed.
			logTable = ClassUtils.copyObject(table);
			logTable.setTable_Name(logTableName);
			// 增加id，操作用户，操作时间和操作详情字段
			ColumnInfo[] logCols = new ColumnInfo[logTable.getColumns().length + 4];

			logCols[0] = buildColumn("LOG_ID", Types.BIGINT, "NUMBER", 16, 0, null, "NO");
			logCols[1] = buildColumn("LOG_USER_ID", Types.BIGINT, "NUMBER", 8, 0, null, "NO");
			logCols[2] = buildColumn("LOG_TIME", Types.DATE, "DATE", 0, 0, null, "NO");
			logCols[3] = buildColumn("LOG_NOTE", Types.NVARCHAR, "NVARCHAR2", 255, 0, null, "NO");

			// The source columns move to index 4 and later. A table with 3 columns therefore gives
			// 7 entries, with the log columns in the same order as the INSERT values NEXTVAL, ?,
			// SYSDATE, ?. An existing log table's columns must begin with these four in this
			// order.
			System.arraycopy(logTable.getColumns(), 0, logCols, 4, logCols.length - 4);
			logTable.setColumns(logCols);
			// 主键
			PrimaryKeyInfo key = new PrimaryKeyInfo();
			key.setColumn_Name("LOG_ID");
			key.setTable_Cat(logTable.getTable_Cat());
			key.setTable_Name(logTable.getTable_Name());
			key.setTable_Schem(logTable.getTable_Schem());
			logTable.setPrimaryKeys(key);

			tableCreator.createTable(con, logTable);
		}

		// 创建序列
		if (!sequenceFlag.containsKey((logTable.getTable_Name() + "_SEQ").toUpperCase())) {
			// A failed CREATE, such as one for an existing sequence, is swallowed. The name is
			// still recorded, so the CREATE is not attempted again in this process.
			try {
				QueryRunner.update(con, new StringBuilder("CREATE SEQUENCE ").append(logTable.getTable_Name())
						.append("_SEQ").append(" START WITH 1").append(" INCREMENT BY 1").append(" CACHE 20")
						.toString());
			} catch (Exception ex) {
				// 序列可能已存在，忽略创建失败
			}
			sequenceFlag.put((logTable.getTable_Name() + "_SEQ").toUpperCase(), "");
		}

		// The column list comes from the log table, and the selected values come from the source
		// table under alias a, after the four log values.
		String sql = new StringBuilder("INSERT INTO ").append(logTable.getTable_Name()).append("(")
				.append(buildColumnNames(logTable.getColumns(), null)).append(") SELECT ")
				.append(logTable.getTable_Name()).append("_SEQ.NEXTVAL").append(",?").append(",SYSDATE").append(",?")
				.append(",").append(buildColumnNames(table.getColumns(), "a")).append(" FROM ")
				.append(table.getTable_Name()).append(" a WHERE ").toString();
		String tmp = null;
		// Keys are joined with AND, so {"A","B"} gives "a.A=? AND a.B=?".
		for (String k : keys) {
			if (tmp == null) {
				tmp = new StringBuilder("a.").append(k).append("=?").toString();
			} else {
				tmp = tmp + new StringBuilder(" AND a.").append(k).append("=?").toString();
			}
		}
		sql += tmp;

		// Parameters follow the placeholder order: userId, then note, then one value per key.
		Object[] params = new Object[2 + keys.length];
		params[0] = userId;
		params[1] = note;
		System.arraycopy(keyValues, 0, params, 2, keys.length);
		QueryRunner.update(con, sql, params);
	}

	/**
	 * Builds a column description with the type, size and nullability fields that the table
	 * creator uses for the log table.
	 */
	private static ColumnInfo buildColumn(String name, int type, String typeName, int size, int digits, String def,
			String nullAble) {
		ColumnInfo c = new ColumnInfo();
		c.setColumn_Name(name);
		c.setData_Type(type);
		c.setType_Name(typeName);
		c.setColumn_Size(size);
		c.setDecimal_Digits(digits);
		c.setColumn_Def(def);
		c.setIs_NullAble(nullAble);
		return c;
	}

	/**
	 * Joins column names with commas and prefixes the alias when one is given; alias "a" with X
	 * and Y gives "a.X,a.Y", and a null or empty array gives "".
	 */
	private static String buildColumnNames(ColumnInfo[] cols, String tableAlias) {
		if (cols == null || cols.length == 0) {
			return "";
		}
		String str = null;
		for (ColumnInfo c : cols) {
			if (str == null) {
				str = (StringUtil.isNull(tableAlias) ? "" : tableAlias + ".") + c.getColumn_Name();
			} else {
				str += "," + (StringUtil.isNull(tableAlias) ? "" : tableAlias + ".") + c.getColumn_Name();
			}
		}
		return str;
	}

	public static void main(String[] args) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		Connection con = DriverManager.getConnection("jdbc:oracle:thin:@203.0.113.10:1555:exampledb", "db_user", "db_password");
		logTableData(con, "log_temp", null, 0, "\u6d4b\u8bd5\u81ea\u52a8\u65e5\u5fd7", new String[] { "cola" }, new Object[] { "b" });
	}
}
