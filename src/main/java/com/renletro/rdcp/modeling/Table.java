/*
 * Mutable bean holding a form table's code and display name; it does no checking, so either field
 * stays null until set.
 */
package com.renletro.rdcp.modeling;

/**
 * 自定义表单的数据表，物理表名为 CUS_ 加编码
 */
public class Table {
	private String code;
	private String name;

	public Table() {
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
}
