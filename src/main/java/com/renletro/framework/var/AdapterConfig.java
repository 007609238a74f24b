package com.renletro.framework.var;

/**
 * 变量适配器的配置项<br>
 * 通过 VariableFactory.config(scope, name, configs) 传给对应作用域的适配器,
 * 如QUERY适配器的 FILE 配置项(查询文件)<br>
 * scope为配置保存的范围: 2-当前请求, 1-当前会话, 其他-应用(ServletContext)
 *
 */
public class AdapterConfig {

	/** 配置项名称 */
	private String name;

	/** 配置项的值 */
	private Object value;

	/** 配置保存的范围: 2-请求, 1-会话, 其他-应用 */
	private int scope;

	public AdapterConfig(String name, Object value, int scope) {
		this.name = name;
		this.value = value;
		this.scope = scope;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public int getScope() {
		return scope;
	}
}
