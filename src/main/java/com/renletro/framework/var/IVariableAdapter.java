/*
 * Contract for one named variable scope that VariableFactory registers and queries.
 */
package com.renletro.framework.var;

public interface IVariableAdapter {
	//作用域标识，如 session
	String getScope();
	Object getVariable(String name);	
	void config(String name,AdapterConfig ... configs);
	//是否支持中间属性链
	boolean eval();
}
