/*
 * Describes one database column with plain strings: owning table name, column name, comment and
 * two boolean-like flags. Because pk and nullable are text, callers compare them with "true" or
 * "false" rather than reading a boolean, and null means the value was never set.
 */
package com.renletro.rdcp.helper.db;

/**
 * 数据库表的列。pk、nullable 为字符串 "true"/"false"
 */
public class ColumnBean {
	private String tableName;
	private String name;
	private String comments;
	private String pk;
	private String nullable;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getNullable() {
		return nullable;
	}

	public void setNullable(String nullable) {
		this.nullable = nullable;
	}
}
