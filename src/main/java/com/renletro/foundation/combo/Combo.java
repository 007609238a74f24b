/*
 * One option for a combobox: id, display text, a checked flag and extra named string attributes.
 */
package com.renletro.foundation.combo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 下拉框的一个选项（easyui-combobox的数据结构：id, text, selected, 其它属性）
 */
public class Combo {
	private String id;
	private String text;
	private boolean checked = false;
	/**
	 * 其它列的值（列名=>值）
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * The attributes map is a LinkedHashMap, so attributes keep insertion order; adding a name
	 * that exists replaces its value but keeps its first position.
	 */
	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// Attributes are left out of the text.
		return "Combo[id=" + id + ", text=" + text + ", checked=" + checked + "]";
	}
}
