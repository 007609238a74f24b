package com.renletro.framework.commonquery.func;

/**
 * 函数参数：SQL中 [name type] 或 [func(name type, ...)] 里的一个参数
 */
public class FunctionParam {
	/**
	 * 参数名（可以是 a.b 形式的属性路径）
	 */
	private String name;
	/**
	 * 参数值
	 */
	private Object value;
	/**
	 * 参数类型，如 string, int, long, date, datetime, float, double, bytes
	 */
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
