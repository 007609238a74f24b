/*
 * A plain bean for one <param> entry. freemarker starts as true, so template processing is skipped
 * only when it is explicitly set to false, and value stays null until it is set.
 */
package com.renletro.framework.commonquery.config;

/**
 * 查询配置中的参数（&lt;param name="" freemarker="true|false"&gt;value&lt;/param&gt;）
 */
public class ParamInfo {
	private String name;
	private String value;
	/**
	 * 值是否作为freemarker模板处理，默认为true
	 */
	private boolean freemarker = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isFreemarker() {
		return freemarker;
	}

	public void setFreemarker(boolean freemarker) {
		this.freemarker = freemarker;
	}
}
