/*
 * Holds one import mapping read from the XML config: its id, name, type, tranSize, distinct column
 * names, ordered column mappings and listener names. The SAX handler in ImportMappingConfig
 * creates it when the matching mapping element starts, then fills it with setters and add calls as
 * child elements start or end.
 */
package com.renletro.service.fileimport.config;

import java.util.ArrayList;
import java.util.List;

public class ImportMapping {
	private String id;
	private String name;
	private String type;
	private Integer tranSize;
	/** 关键字 */
	private String[] distinctCols;
	/** 列转换规则列表 */
	private List<ColumnMapping> columnMappings=new ArrayList<ColumnMapping>();
	/** 监听器列表* */
	private List<String> listeners= new ArrayList<String>();
	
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String[] getDistinctCols() {
		return distinctCols;
	}
	public void setDistinctCols(String[] distinctCols) {
		this.distinctCols = distinctCols;
	}
	public List<ColumnMapping> getColumnMappings() {
		return columnMappings;
	}
	/**
	 * Package-private, so only code in this package, such as the config parser, appends columns;
	 * they stay in document order.
	 */
	void addColumnMapping(ColumnMapping col){
		this.columnMappings.add(col);
	}
	public void setColumnMappings(List<ColumnMapping> cols) {
		this.columnMappings = cols;
	}
	
	public List<String> getListeners() {
		return listeners;
	}
	public void addListener(String listener) {
		this.listeners.add(listener);
	}
	public Integer getTranSize() {
		// Falls back to 500 only when tranSize is null; a set value such as 0 is returned as is.
		return tranSize==null?500:tranSize.intValue();
	}
	public void setTranSize(Integer tranSize) {
		this.tranSize = tranSize;
	}
}
