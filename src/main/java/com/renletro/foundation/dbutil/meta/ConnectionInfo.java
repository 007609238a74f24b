/*
 * Bean holding per-connection settings: the identifier quote string, the maximum column-name
 * length, a schema name and a table-metadata map that callers set and read.
 */
package com.renletro.foundation.dbutil.meta;

import java.util.Map;

/**
 * 数据库连接相关参数
 * 
 */
public class ConnectionInfo {

	/**保留字标识*/
	private String identifierQuoteString;
	/**列名最大长度*/
	private int maxColumnNameLength;
	
	/**
	 * Schema name stored as given; no upper-casing is done here.
	 */
	private String schema;
	
	/**
	 * Holds whatever map setTableCache received; getTableCache returns that same map, not a copy.
	 */
	private Map<String, TableInfo> tableCache;

	public String getIdentifierQuoteString() {
		return identifierQuoteString;
	}

	public void setIdentifierQuoteString(String identifierQuoteString) {
		this.identifierQuoteString = identifierQuoteString;
	}

	public int getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

	public void setMaxColumnNameLength(int maxColumnNameLength) {
		this.maxColumnNameLength = maxColumnNameLength;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public Map<String, TableInfo> getTableCache() {
		return tableCache;
	}

	public void setTableCache(Map<String, TableInfo> tableCache) {
		this.tableCache = tableCache;
	}

	
}
