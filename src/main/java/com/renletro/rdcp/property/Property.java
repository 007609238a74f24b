/*
 * Mutable holder pairing an element property's code and value with its type code and PropertyInfo;
 * it has no logic, so callers fill each field through the setters.
 */
package com.renletro.rdcp.property;

/**
 * 元素的一个属性值：name 为属性编码，value 为配置的值（未配置时为默认值），
 * type 为属性类型编码（见 PropertyTypeFactory），info 为属性的描述信息
 */
public class Property {
	private String name;
	/**
	 * Kept as text whatever the type is; this class never converts it by type.
	 */
	private String value;
	private String type;
	private PropertyInfo info;

	public Property() {
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PropertyInfo getInfo() {
		return info;
	}

	public void setInfo(PropertyInfo info) {
		this.info = info;
	}
}
