/*
 * A key of a PDM table with its member columns. setColumns adds one column per call rather than
 * replacing the list, and getColumns returns that same list. Column order is therefore the order
 * in which the parser added them.
 */
package com.renletro.rdcp.dbdesign.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * PDM中表的键。setColumns 为解析时逐个添加
 */
public class PDMKey {
	private String id;
	private String name;
	private String code;
	private List<PDMColumn> columns = new ArrayList<PDMColumn>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<PDMColumn> getColumns() {
		return columns;
	}

	/**
	 * 添加一个键列
	 * @param column
	 */
	public void setColumns(PDMColumn column) {
		this.columns.add(column);
	}
}
