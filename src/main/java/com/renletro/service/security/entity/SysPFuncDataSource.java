/*
 * Plain holder that pairs a function id with a datasource id, a note and a main flag. Each field
 * has its own getter and setter, and none of them checks its value.
 */
package com.renletro.service.security.entity;

public class SysPFuncDataSource {
	
	private Long function_id;
	
	private String datasource_id;
	
	private String datasource_note;
	
	/**
	 * This is a boxed Integer, so it stays null until it is set instead of defaulting to zero.
	 */
	private Integer main_flag;

	public Long getFunction_id() {
		return function_id;
	}

	public void setFunction_id(Long function_id) {
		this.function_id = function_id;
	}

	public String getDatasource_id() {
		return datasource_id;
	}

	public void setDatasource_id(String datasource_id) {
		this.datasource_id = datasource_id;
	}

	public String getDatasource_note() {
		return datasource_note;
	}

	public void setDatasource_note(String datasource_note) {
		this.datasource_note = datasource_note;
	}

	public Integer getMain_flag() {
		return main_flag;
	}

	public void setMain_flag(Integer main_flag) {
		this.main_flag = main_flag;
	}

	
}
