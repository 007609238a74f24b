/*
 * Holds a table name and its comment. getComment and getComments both read the same field, so
 * callers may use either property name.
 */
package com.renletro.rdcp.helper.db;

/**
 * 数据库表：表名和表注释（查询列别名 name、comments）
 */
public class TableBean {
	private String name;
	private String comments;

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
	
	/**
	 * 表注释，同 getComments
	 * @return
	 */
	public String getComment() {
		return comments;
	}
}
