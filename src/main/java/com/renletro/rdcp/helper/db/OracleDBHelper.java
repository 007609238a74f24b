/*
 * Implements the database helper on the Oracle dictionary views of the connected user's schema.
 * getAllColumns runs the single column-metadata query, and the primary-key, required and
 * named-column lookups filter its result. The SQL builders assemble fragments and fill ${...}
 * markers through FreeMarker.process. Each column value appears as a [camelCase] placeholder. When
 * no alias is given, the alias is the camelCase form of the table name. formatSql lays out
 * finished SQL with the SQLinForm formatter.
 */
package com.renletro.rdcp.helper.db;

import SQLinForm_200.SQLForm;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleDBHelper implements IDBHelper {

	@Override
	public TableBean getTable(String tableName) throws Exception {
		return null;
	}

	@Override
	public List<TableBean> getTables() throws Exception {
		// Joins user_all_tables with user_tab_comments on table name, so only tables owned by the
		// current user are listed, with name and comments aliases.
		String sql = "SELECT tb.TABLE_NAME as name, tc.COMMENTS as comments FROM user_all_tables tb, user_tab_comments tc WHERE tb.TABLE_NAME = tc.TABLE_NAME";
		List<TableBean> result = QueryRunner.queryBeanList(sql, new Object[0], TableBean.class);
		
		return result;
	}

	@Override
	public List<TableBean> getTables(String tableName) throws Exception {
		return null;
	}

	@Override
	public List<ColumnBean> getPrimaryColumns(String tableName)
			throws Exception {
		// Starting from an empty list means a table without a primary key gives an empty list
		// rather than null.
		List<ColumnBean> result = new ArrayList<ColumnBean>(0);
		
		List<ColumnBean> allColumns = getAllColumns(tableName);
		for(ColumnBean col : allColumns) {
			// pk is 'true' only for columns that belong to the table's primary key constraint.
			// decode always yields a string, so equals is never called on null.
			if(col.getPk().equals("true")) {
				result.add(col);
			}
		}
		
		return result;
	}

	@Override
	public List<ColumnBean> getRequiredColumns(String tableName)
			throws Exception {
		List<ColumnBean> result = new ArrayList<ColumnBean>(0);
		
		List<ColumnBean> allColumns = getAllColumns(tableName);
		for(ColumnBean col : allColumns) {
			// Keeps columns whose dictionary NULLABLE is not 'Y'; Oracle primary key columns are
			// NOT NULL, so they appear here too.
			if(!col.getNullable().equals("true")) {
				result.add(col);
			}
		}
		
		return result;
	}

	@Override
	public List<ColumnBean> getColumns(String tableName) throws Exception {
		return getAllColumns(tableName);
	}

	@Override
	public List<ColumnBean> getColumns(String tableName, String[] cols)
			throws Exception {
		// The result follows the table's column order, not the order of cols, and matching is
		// case-sensitive, so "user_id" does not match USER_ID; a name repeated in cols adds that
		// column twice.
		List<ColumnBean> result = new ArrayList<ColumnBean>(0);
		
		List<ColumnBean> allColumns = getAllColumns(tableName);
		for(ColumnBean col : allColumns) {
			for(String name : cols) {
				if(name.equals(col.getName())) {
					result.add(col);
				}
			}
		}
		
		return result;
	}

	@Override
	public List<ColumnBean> getAllColumns(String tableName) throws Exception {
		// pk is 'true' when the column belongs to a primary key constraint (count above 0), and
		// nullable is 'true' for NULLABLE 'Y'; UPPER(?) lets a lower-case table name like
		// sys_p_user still match.
		String sql = "SELECT tc.TABLE_NAME as tableName, tc.COLUMN_NAME as name, cm.COMMENTS as comments, decode((SELECT COUNT(*) FROM user_constraints uc, user_cons_columns ucc WHERE uc.CONSTRAINT_NAME = ucc.CONSTRAINT_NAME AND uc.CONSTRAINT_TYPE = 'P' AND ucc.TABLE_NAME = tc.TABLE_NAME AND ucc.COLUMN_NAME = tc.COLUMN_NAME), 0, 'false', 'true') as pk, decode(tc.NULLABLE, 'Y', 'true', 'false') as nullable FROM user_tab_columns tc, user_col_comments cm WHERE tc.TABLE_NAME = cm.TABLE_NAME and tc.COLUMN_NAME = cm.COLUMN_NAME and tc.TABLE_NAME = UPPER(?)";
		List<ColumnBean> result = QueryRunner.queryBeanList(sql,new Object[]{tableName}, ColumnBean.class);
		return result;
	}

	@Override
	public String genInsertSql(String tableName) throws Exception {
		return genInsertSql(tableName, getAllColumns(tableName));
	}

	@Override
	public String genInsertSql(String tableName, List<ColumnBean> cols)
			throws Exception {
		// Fills the ${...} markers by FreeMarker; e.g. columns USER_ID and USER_NAME give INSERT
		// INTO SYS_P_USER (USER_ID, USER_NAME) VALUES([userId], [userName]).
		String sql = "INSERT INTO ${tableName} (${insertCols}) VALUES(${insertVals})";
		StringBuilder insertCols = new StringBuilder("");
		StringBuilder insertVals = new StringBuilder("");
		
		for(int i=0;i<cols.size();i++) {
			insertCols.append(cols.get(i).getName());
			insertVals.append("["+formatColumnName(cols.get(i).getName())+"]");
			// The separator is added only between items, so no trailing ", " is left; an empty
			// list gives () in both places.
			if(i+1 <cols.size()) {
				insertCols.append(", ");
				insertVals.append(", ");
			}
		}
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", tableName);
		params.put("insertCols", insertCols.toString());
		params.put("insertVals", insertVals.toString());
		
		sql = FreeMarkerUtil.process(sql, params);
		
		return sql;
	}

	@Override
	public String genRequiredInsertSql(String tableName) throws Exception {
		return genInsertSql(tableName, getRequiredColumns(tableName));
	}

	@Override
	public String genDeleteSql(String tableName) throws Exception {
		// The default alias is the camelCase table name, e.g. SYS_P_USER becomes sysPUser, and the
		// rows are matched on primary key columns.
		return genDeleteSql(tableName,formatTableName(tableName),getPrimaryColumns(tableName));
	}

	@Override
	public String genDeleteSql(String tableName, String tableAlias)
			throws Exception {
		return genDeleteSql(tableName, tableAlias, getPrimaryColumns(tableName));
	}

	@Override
	public String genDeleteSql(String tableName, String tableAlias,
			List<ColumnBean> cols) throws Exception {
		// "WHERE 1=1" lets every condition start with AND; with an empty column list the WHERE
		// clause is just 1=1.
		String sql = "DELETE FROM ${tableName} WHERE 1=1 ${deleteCondition}";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", tableName+" "+tableAlias);
		params.put("deleteCondition", keyCondition(tableAlias, cols));
		
		sql = FreeMarkerUtil.process(sql, params);
		return sql;
	}

	/**
	 * "AND alias.COL = [col]" for each column, the row filter of the DELETE and UPDATE statements.
	 */
	private String keyCondition(String tableAlias, List<ColumnBean> cols) {
		// Example: alias sysPUser and column USER_ID give "AND sysPUser.USER_ID = [userId]".
		StringBuilder condition = new StringBuilder("");
		for(int i=0;i<cols.size();i++) {
			condition.append("AND ");
			condition.append(tableAlias+".");
			condition.append(cols.get(i).getName());
			condition.append(" = ");
			condition.append("["+formatColumnName(cols.get(i).getName())+"]");
		}
		return condition.toString();
	}

	@Override
	public String genUpdateSql(String tableName) throws Exception {
		// Uses every column in SET, including the primary key columns that also appear in WHERE.
		return genUpdateSql(tableName, formatTableName(tableName),getAllColumns(tableName));
	}

	@Override
	public String genUpdateSql(String tableName, String tableAlias)
			throws Exception {
		return genUpdateSql(tableName, tableAlias, getAllColumns(tableName));
	}

	@Override
	public String genUpdateSql(String tableName, String tableAlias,
			List<ColumnBean> cols) throws Exception {
		String sql = "UPDATE ${tableName} SET ${updateColumns} WHERE 1=1 ${updateCondition}";
		StringBuilder updateColumns = new StringBuilder("");
		
		// Each column appears in SET; the WHERE condition matches the primary key columns, with
		// the same placeholder names.
		for(int i=0;i<cols.size();i++) {
			updateColumns.append(tableAlias+".");
			updateColumns.append(cols.get(i).getName());
			updateColumns.append(" = ");
			updateColumns.append("["+formatColumnName(cols.get(i).getName())+"]");
			
			if(i+1<cols.size()) {
				updateColumns.append(", ");
			}
		}
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", tableName+" "+tableAlias);
		params.put("updateColumns", updateColumns.toString());
		// The condition is looked up from tableName itself, so a caller's cols list changes only
		// the SET part.
		params.put("updateCondition", keyCondition(tableAlias, getPrimaryColumns(tableName)));
		
		sql = FreeMarkerUtil.process(sql, params);
		return sql;
	}

	@Override
	public String genSelectSql(String tableName) throws Exception { 
		return genSelectSql(tableName, formatTableName(tableName),getAllColumns(tableName));
	}

	@Override
	public String genSelectSql(String tableName, String tableAlias)
			throws Exception {
		return genSelectSql(tableName, tableAlias, getAllColumns(tableName));
	}

	@Override
	public String genSelectSql(String tableName, String tableAlias,
			List<ColumnBean> cols) throws Exception {
		// Example: one column USER_ID with alias sysPUser gives SELECT sysPUser.USER_ID AS userId
		// FROM SYS_P_USER sysPUser WHERE 1=1 AND sysPUser.USER_ID = [userId].
		String sql = "SELECT ${selectColumns} FROM ${tableName} WHERE 1=1 ${selectCondition}";
		StringBuilder selectColumns = new StringBuilder("");
		StringBuilder selectCondition = new StringBuilder("");
		
		for(int i=0;i<cols.size();i++) {
			selectColumns.append(tableAlias+".");
			selectColumns.append(cols.get(i).getName());
			selectColumns.append(" AS "+formatColumnName(cols.get(i).getName()));
			
			// A condition is added for every selected column, not only the primary key columns.
			selectCondition.append("AND ");
			selectCondition.append(tableAlias+".");
			selectCondition.append(cols.get(i).getName());
			selectCondition.append(" = ");
			selectCondition.append("["+formatColumnName(cols.get(i).getName())+"]");
			
			if(i+1<cols.size()) {
				selectColumns.append(", ");
			}
		}
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", tableName+" "+tableAlias);
		params.put("selectColumns", selectColumns.toString());
		params.put("selectCondition", selectCondition.toString());
		
		sql = FreeMarkerUtil.process(sql, params);
		
		return sql;
	}

	@Override
	public String formatSql(String sql) throws Exception {
		// A new formatter is built on every call, so settings never carry over from one call to
		// the next.
		SQLForm form = new SQLForm();
		
		form.setAlignmentKeyword(true);
		form.setAlignmentOperator(false);
		form.setAlignmentEqual(false);
		form.setAlignmentComma(false);
		form.setPageWidth(200);
		
		return form.formatSQLAsString(sql);
	}
	
	/**
	 * 格式化表名，转为小写并去掉下划线，除第一段外各段首字母大写
	 * @param tableName 表名
	 * @return
	 */
	public String formatTableName(String tableName) {
		// Example: SYS_P_USER is lowered to sys_p_user and split into sys, p, user; every piece
		// after the first is capitalised, giving sysPUser.
		tableName = tableName.toLowerCase();
		
		StringBuilder result = new StringBuilder();
		int index = 0;
		
		for(String s : tableName.split("_")) {
			// Empty pieces from doubled underscores are appended unchanged, so A__B gives aB;
			// split also drops trailing empty pieces.
			if(index != 0 && s.length() > 0) {
				s = s.substring(0,1).toUpperCase()+s.substring(1);
			}
			result.append(s);
			index++;
		}
		
		return result.toString();
	}
	
	/**
	 * 格式化字段名称，规则同表名
	 * @param columnName
	 * @return
	 */
	public String formatColumnName(String columnName) {
		// Column names follow the same rule, e.g. USER_NAME becomes userName, which is the name
		// used in the [..] placeholders and the AS aliases.
		return formatTableName(columnName);
	}
}
