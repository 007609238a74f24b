/*
 * Holds one custom form field: its code, name, type, size, value source and config, and the
 * physical column it maps to, plus two timestamps. update_time records when the field definition
 * changed, and column_update_time records when the column was last brought in line with it, so
 * comparing the two shows whether the column lags behind. The table field starts as an empty
 * Table, which gives a query that fills table.code an object to write into.
 */
package com.renletro.rdcp.modeling;

import java.util.Date;

/**
 * 自定义表单字段。由查询 Q_FIELD_LIST 按列名填充，所属表的编码以列名 table.code 填入 table
 */
public class Field {
	private Long id;
	private String code;
	private String name;
	/**
	 * 字段类型：int、float、text、date、file
	 */
	private String type;
	/**
	 * Length and precision are ints, so when they are not set they read 0, never null.
	 */
	private int length;
	private int precision;
	/**
	 * 字段来源编码（IFieldSource）
	 */
	private String source;
	/**
	 * 字段来源的配置
	 */
	private String source_config;
	/**
	 * 物理表中对应的列名
	 */
	private String column_code;
	/**
	 * 字段定义的更新时间
	 */
	private Date update_time;
	/**
	 * 物理列最后按字段定义更新的时间
	 */
	private Date column_update_time;
	/**
	 * Not null after construction unless setTable is given null.
	 */
	private Table table = new Table();

	public Field() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource_config() {
		return source_config;
	}

	public void setSource_config(String source_config) {
		this.source_config = source_config;
	}

	public String getColumn_code() {
		return column_code;
	}

	public void setColumn_code(String column_code) {
		this.column_code = column_code;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}

	public Date getColumn_update_time() {
		return column_update_time;
	}

	public void setColumn_update_time(Date column_update_time) {
		this.column_update_time = column_update_time;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}
}
