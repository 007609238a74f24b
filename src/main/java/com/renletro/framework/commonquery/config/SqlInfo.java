/*
 * Pairs SQL text with its bind values. The array is stored and returned without copying, so its
 * order must match the ? placeholders.
 */
package com.renletro.framework.commonquery.config;

/**
 * 解析后的SQL语句：带 ? 占位符的SQL和按顺序绑定的参数值
 */
public class SqlInfo {
	private String sql;
	private Object[] params;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}
}
