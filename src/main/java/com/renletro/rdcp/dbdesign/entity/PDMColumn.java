/*
 * One column of a parsed PDM table. Type, length, precision and default value are kept as the text
 * read from the model, and are null when absent. The table field points back to the owning
 * PDMTable. PDMTable.setColumns adds the column from the other side, and neither setter calls the
 * other, so a parser must make both calls to link them both ways.
 */
package com.renletro.rdcp.dbdesign.entity;

/**
 * PDM中的列。key_flag 为0表示主键列，null_flag 为0表示不可为空，默认均为1
 */
public class PDMColumn {
	private String id;
	private String name;
	private String code;
	private String dataType;
	private String length;
	private String precision;
	private String defaultValue;
	private String comment;
	private int key_flag = 1;
	private int null_flag = 1;
	/**
	 * Back-reference to the owning table; stays null until setTable is called.
	 */
	private PDMTable table;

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

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getKey_flag() {
		return key_flag;
	}

	public void setKey_flag(int key_flag) {
		this.key_flag = key_flag;
	}

	public int getNull_flag() {
		return null_flag;
	}

	public void setNull_flag(int null_flag) {
		this.null_flag = null_flag;
	}

	public PDMTable getTable() {
		return table;
	}

	public void setTable(PDMTable table) {
		this.table = table;
	}
}
