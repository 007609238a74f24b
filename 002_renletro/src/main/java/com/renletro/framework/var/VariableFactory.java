/*
 * Singleton registry from scope name to variable adapter; it looks up variables by scope and
 * dotted path, and passes configuration to the adapter for a scope.
 */
package com.renletro.framework.var;

import com.renletro.foundation.utils.PropertyUtil;
import com.renletro.framework.core.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 参数工厂
 */
public class VariableFactory extends HashMap<String,IVariableAdapter>{

	//唯一实例
	private static VariableFactory INSTANCE=new VariableFactory();
	
	//禁止外部直接实例化
	private VariableFactory(){
		
	}
	
	/**
	 * 获取唯一实例
	 * @return
	 */
	public static VariableFactory instance() {
		return INSTANCE;
	}
	
	/**
	 * 注册变量适配器
	 * @param adapter
	 */
	public void registerAdapter(IVariableAdapter adapter){
		// Calls super.put because this class's own put is overridden to refuse entries; a second
		// adapter with the same scope replaces the first.
		super.put(adapter.getScope(), adapter);
	}
	
	public void config(String scope,String name,AdapterConfig ... configs){
		IVariableAdapter adpt=this.get(scope);
		if(adpt!=null)
			adpt.config(name, configs);
	}
	
	/**
	 * 获取参数值
	 * @param scope 参数作用域
	 * @param variable   参数
	 * @return
	 */
	public Object getVariable(String scope,String variable){
		IVariableAdapter adapter=this.get(scope);
		if(variable==null)
			return null;
		// For "CUR_USER.name" in scope RU, the adapter resolves CUR_USER, then the loop reads name
		// from that object through Map.get for maps or PropertyUtil otherwise. An unknown scope
		// gives null.
		String[] varNames=variable.split("\\.");
		Object val=adapter==null?null:adapter.getVariable(varNames[0]);
		try{
			if(val!=null){
				for(int i=1;i<varNames.length;i++){
					String name=varNames[i].trim();
					 if(val instanceof Map)
						 val=((Map)val).get(name);
					 else
						 val=PropertyUtil.getProperty(val, name);
				}

			}
			return val;
		}catch(Exception ex){
			Log.error("获取变量失败", ex);
			return null;
		}
	}

	@Override
	public IVariableAdapter put(String key, IVariableAdapter value) {
		Log.warn("请使用registerAdapter方法进行注册变量适配器");
		return null;
	}
}
