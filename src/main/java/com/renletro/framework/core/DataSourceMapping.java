/*
 * Holds one data source's configuration, as loaded from mapping files or supplied by a config
 * adapter. It records how the source is served (type, with a forward URL in source or a file
 * name), the function ids that guard it, its owning system code and its sample data.
 */
package com.renletro.framework.core;

/**
 * 数据源映射配置
 *
 */
public class DataSourceMapping {
	private String code; //数据源唯一标识
	private String name; //数据源名称
	private String note; //备注
	
	private String type; //数据类型
	private String source; //地址
	private String file; //文件
	
	/**
	 * When non-null, these ids replace the function links in the filter's permission check.
	 */
	private long[] funcIds; //对应的功能
	
	/**
	 * Together with application demo mode, this decides whether sample data is served instead of
	 * the real source.
	 */
	private String sys_code; //所属系统编码
	private String demo_data; //该数据源的样例数据
	private Integer log_lag;
	private String log_content;
	private Long module_id;
	
	public String getCode() {
		return code;
	}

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

	public void setSource(String url) {
		this.source = url;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public long[] getFuncIds() {
		return funcIds;
	}

	/**
	 * Because the parameter is varargs, calling this with no arguments stores an empty array, not
	 * null.
	 */
	public void setFuncIds(long ... funcIds) {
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
