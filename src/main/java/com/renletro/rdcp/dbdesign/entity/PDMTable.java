/*
 * One table of a parsed PDM, which collects columns and keys by adding one per setColumns or
 * setKeys call. setPrimaryKey stores the primary key on its own and does not add it to keys. A key
 * that should be both listed and primary therefore needs both calls.
 */
package com.renletro.rdcp.dbdesign.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * PDM中的表。setColumns、setKeys 为解析时逐个添加
 */
public class PDMTable {
	private String id;
	private String name;
	private String code;
	private List<PDMColumn> columns = new ArrayList<PDMColumn>();
	private List<PDMKey> keys = new ArrayList<PDMKey>();
	private PDMKey primaryKey;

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
	 * 添加一个列
	 * @param column
	 */
	public void setColumns(PDMColumn column) {
		this.columns.add(column);
	}

	public List<PDMKey> getKeys() {
		return keys;
	}

	/**
	 * 添加一个键
	 * @param key
	 */
	public void setKeys(PDMKey key) {
		this.keys.add(key);
	}

	/**
	 * 主键，没有时为null
	 * @return
	 */
	public PDMKey getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PDMKey primaryKey) {
		this.primaryKey = primaryKey;
	}
}
