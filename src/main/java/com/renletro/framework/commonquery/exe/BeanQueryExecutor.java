/*
 * Fetches one record, either as a bean of the class named by the class parameter or as the column
 * map of the first row. When a table parameter is given, the configured SQL is replaced by a
 * SELECT built from the table metadata that filters on the primary key. When var is given, the
 * result is stored in the context params so that later steps can read it.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.ResultSetUtil;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

import java.sql.ResultSet;

/**
 * 
 * 单表Bean配置查询器<br>
 * 
 * class 指定返回的Bean类型，未指定时按Map返回第一行<br>
 * table 指定表名时按主键自动生成查询语句<br>
 * var 查询结果可以放入上下文<br>
 * 
 */
public class BeanQueryExecutor implements IQueryExecutor {

	public String getName() {
		return "bean";
	}

	/**
	 * 会使用上下文环境参数
	 */
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		String clzParam = cxt.getQueryParam("class");
		String tableName = cxt.getQueryParam("table");
		String varName = cxt.getQueryParam("var");

		// With table set, the configured statement is ignored; the generated text, with its [name
		// type] placeholders, goes through processSqlInfo with the context params to give the
		// SqlInfo that actually runs.
		if (!StringUtil.isNull(tableName)) {
			String sql = this.genSelect(tableName);// generate SQL Statement
			// 支持${}的预先处理
			info = cxt.getConfig().processSqlInfo(sql, cxt.getParams(), cxt);
		}

		Object result = null;
		if (!StringUtil.isNull(clzParam)) {
			// 由程序立即执行
			result = com.renletro.foundation.dbutil.QueryRunner.queryBean(info
					.getSql(), info.getParams(), Class.forName(clzParam.trim()));
		} else {
			result = com.renletro.foundation.dbutil.QueryRunner
					.queryResultSet(info.getSql(), info.getParams(),
							new ResultSetHandler<Object>() {
								public Object handle(ResultSet rs)
										throws Exception {
									ResultSetUtil rsu = new ResultSetUtil(rs);

									// Only the first row is read; an empty result gives null and
									// any further rows are ignored.
									return rsu.next() ? rsu.getRowMap() : null;
								}
							});// 按Map对象返回
		}

		if (!StringUtil.isNull(varName)) {
			// This runs even when the result is null, so var is then bound to null.
			cxt.getParams().put(varName, result);// 放入上下文环境中
		}

		return result;
	}

	private String genSelect(String tableName) throws Exception {
		TableInfo table = MetaDataHelper.getTableInfo(null, null, tableName);
		ColumnInfo[] cols = table.getColumns();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");

		int counter = 0;
		// Columns appear in metadata order, joined by commas with no spaces.
		for (ColumnInfo c : cols) {
			if (counter > 0) {
				sb.append(",");
			}
			sb.append(c.getColumn_Name());

			counter++;
		}

		sb.append(" FROM ").append(tableName);

		counter = 0;
		PrimaryKeyInfo[] keys = table.getPrimaryKeys();
		// A table without primary keys produces no WHERE clause at all.
		if (keys != null && keys.length > 0) {
			AutoSqlGenerator asg = new AutoSqlGenerator();
			sb.append(" WHERE ");
			for (PrimaryKeyInfo k : keys) {
				if (counter > 0) {
					sb.append(" AND ");
				}

				ColumnInfo c = table.getColumnInfo(k.getColumn_Name());
				// Each key appends e.g. " USER_ID=[user_id T]", where the placeholder name is the
				// lower-cased column name and T is whatever getTypeMap returns for the column's
				// data type and decimal digits.
				sb
						.append(" ")
						.append(k.getColumn_Name())
						.append("=[")
						.append(k.getColumn_Name().toLowerCase())
						.append(" ")
						.append(
								asg.getTypeMap(c.getData_Type(), c
										.getDecimal_Digits().intValue()))
						.append("]");

				counter++;
			}
		}

		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		String sql = new BeanQueryExecutor().genSelect("SYS_P_USER");
		System.out.println(sql);
	}

}
