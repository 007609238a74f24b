/*
 * Pairs one SQL statement with its parameter array, so that a list of them can be serialized into
 * an install package and run again at install time.
 */
package com.renletro.rdcp.entity;

import java.io.Serializable;

/**
 * 一条配置数据语句：SQL 和它的参数。打包时以 ArrayList&lt;RDCCfgData&gt; 序列化写入安装包，
 * 安装时只允许反序列化 java.* 类和本类，所以参数只能是 java.* 的值
 */
public class RDCCfgData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sql;
	private Object[] params;

	public RDCCfgData() {
	}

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
