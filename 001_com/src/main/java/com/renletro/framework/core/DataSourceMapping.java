/*
 * Holds one data source's configuration: its type, URL or file, required function ids, owning
 * system code and demo output, which DataSourceFilter reads to route and authorize a request. The
 * remaining fields are stored and returned unchanged.
 */
package com.renletro.framework.core;

public class DataSourceMapping {

	// 数据源标识
	private String code;

	// 数据源名称
	private String name;

	// 数据源说明
	private String note;

	// 数据源类型 url/file
	private String type;

	// url链接，比如/app/menu.jsp?vars=a,b,c
	private String source;

	// 文件路径
	private String file;

	// 所需要功能权限
	private String[] funcIds;

	// 系统标识
	private String sys_code;

	// 演示数据
	private String demo_data;

	// 日志设置
	private Integer log_lag;

	// 日志内容
	private String log_content;

	// 模块id
	private Long module_id;

	public String getCode() {
		return code;
	}

	/**
	 * The parameter is named name but sets code.
	 */
	public void setCode(String name) {
		this.code = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	/**
	 * The value may carry a query string, whose pairs the filter adds to the request before
	 * forwarding.
	 */
	public void setSource(String url) {
		this.source = url;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String[] getFuncIds() {
		return funcIds;
	}

	/**
	 * Being varargs, a call with no arguments stores an empty array, and a passed array is stored
	 * by reference.
	 */
	public void setFuncIds(String... funcIds) {
		this.funcIds = funcIds;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getSys_code() {
		return sys_code;
	}

	public void setSys_code(String systemCode) {
		this.sys_code = systemCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDemo_data() {
		return demo_data;
	}

	public void setDemo_data(String demo_data) {
		this.demo_data = demo_data;
	}

	public Integer getLog_lag() {
		return log_lag;
	}

	public void setLog_lag(Integer log_lag) {
		this.log_lag = log_lag;
	}

	public String getLog_content() {
		return log_content;
	}

	public void setLog_content(String log_content) {
		this.log_content = log_content;
	}

	public Long getModule_id() {
		return module_id;
	}

	public void setModule_id(Long module_id) {
		this.module_id = module_id;
	}

}
