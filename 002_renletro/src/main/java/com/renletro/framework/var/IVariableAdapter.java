package com.renletro.framework.var;

/**
 * 参数适配器
 */
public interface IVariableAdapter {

	/**
	 * 获得参数作用域
	 * @return
	 */
	public String getScope();
	
	/**
	 * 获得变量值
	 * @param name
	 * @return
	 */
	public Object getVariable(String name);
	
	/**
	 * 配置适配器
	 * @param name
	 * @param configs
	 */
	public void config(String name,AdapterConfig ... configs);
}
