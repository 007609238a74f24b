/*
 * Supplies a runtime variable's value and receives its adapter configuration.
 */
package com.renletro.framework.var;

/**
 * 运行时变量适配器项目
 */
public interface IRuntimeVariableEntry {
	/**
	 * 获取变量值
	 * @return
	 */
	public Object getValue();
	
	public void config(AdapterConfig ... configs);
}
