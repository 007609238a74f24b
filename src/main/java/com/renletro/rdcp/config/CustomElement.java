/*
 * Holds one arbitrary child tag of a template element: its tag name, its attributes in insertion
 * order and its text. Setters return this so calls can be chained.
 */
package com.renletro.rdcp.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 自定义子标签（如 property、description、api），解析时交给元素对象的 addCustomElement 处理，
 * 同时保存在配置中，序列化时原样写回
 */
public class CustomElement {
	private String name;
	/**
	 * 按出现顺序保存属性
	 */
	private Map<String,String> attributes = new LinkedHashMap<String,String>();
	private String content;
	
	public CustomElement(String name) {
		this.name = name;
	}
	
	/**
	 * 标签名
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 取标签的属性值，不存在时返回null
	 * @param name
	 * @return
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}
	
	/**
	 * Putting an existing name replaces its value but keeps its original position in the map.
	 */
	public CustomElement setAttribute(String name,String value) {
		attributes.put(name, value);
		return this;
	}
	
	/**
	 * Returns the live map, so changes made through it show up when the config is written back to
	 * XML.
	 */
	public Map<String,String> getAttributes() {
		return attributes;
	}
	
	/**
	 * 标签中的文本内容
	 * @return
	 */
	public String getContent() {
		return content;
	}
	
	public CustomElement setContent(String content) {
		this.content = content;
		return this;
	}
}
