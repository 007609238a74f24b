/*
 * Holds one custom form: its id, code and display name, and the designer's HTML in define_data,
 * kept as one unparsed string.
 */
package com.renletro.rdcp.form;

/**
 * 自定义表单，define_data 为表单的设计代码（HTML，字段元素带 field_editor 等属性）
 */
public class Form {
	private Long id;
	private String code;
	private String name;
	private String define_data;

	public Form() {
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

	public String getDefine_data() {
		return define_data;
	}

	public void setDefine_data(String define_data) {
		this.define_data = define_data;
	}
}
