/*
 * Singleton registry mapping scope names to variable adapters, keyed by each adapter's getScope.
 * getVariable finds the adapter for a scope and resolves the first path segment through it. Any
 * remaining segments are then read as properties through PropertyUtil, unless the adapter's eval
 * returns true.
 */
package com.renletro.framework.var;

import com.renletro.foundation.utils.PropertyUtil;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.LoginUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableFactory extends HashMap<String,IVariableAdapter> {
	private static VariableFactory INSTANCE=new VariableFactory();
	private VariableFactory(){
		
	}
	public static VariableFactory instance(){
		return INSTANCE;
	}
	
	/**
	 * An adapter with an already registered scope replaces the previous one.
	 */
	public void registerAdapter(IVariableAdapter adapter){
		super.put(adapter.getScope(), adapter);
	}
	
	
	public void config(String scope,String name,AdapterConfig ... configs){
		IVariableAdapter adpt=get(scope);
		if(adpt!=null)
			adpt.config(name, configs);
	}
	
    /**
     * Example: scope "CACHE", variable "user.name" fetches "user" from the cache adapter, then
     * reads "name" from it. An unregistered scope fails inside the try, so the error is logged and
     * null is returned.
     */
    public Object getVariable(String scope,String variable){
    	IVariableAdapter adapter=get(scope);
    	
        if (variable == null)
            return null;
        
        int idx = variable.indexOf(".");
        try{
	        if (idx == -1||adapter.eval())
	            return adapter.getVariable(variable);
	        
	        return PropertyUtil
	                .getProperty(adapter.getVariable(variable
	                        .substring(0, idx)), variable
	                        .substring(idx + 1));
        }catch(Exception ex){
        	Log.error("获取变量失败", ex);
        }
        return null;
    }
    
    /**
     * Direct put is refused with a warning and stores nothing; registerAdapter writes through
     * super.put instead.
     */
    public IVariableAdapter put(String key, IVariableAdapter adapter) {
    	Log.warn("请使用registerAdapter方法进行注册变量适配器");
        return null;
    }
    
    /**
     * Registers the adapters, then resolves cached objects through nested paths; the index
     * segments such as "strs.1" are left to PropertyUtil.
     */
    public static void main(String[] args) throws Exception{
    	new VariableModule().init();
    	
    	
    	LoginUser u=new LoginUser();
    	u.setName("test");
    	CacheVariableAdapter.cache("user", u);
    	
    	System.out.println(VariableFactory.instance().getVariable("CACHE", "user"));

    	System.out.println(VariableFactory.instance().getVariable("CACHE", "user.name"));    	
    	
    	Map root=new HashMap();
    	List<String> strs=new ArrayList<String>();
    	strs.add("hello");
    	strs.add("sample");
    	root.put("strs", strs);
    	root.put("strs2", new int[]{1,2,3});
    	CacheVariableAdapter.cache("ROOT", root);
    	
    	System.out.println(VariableFactory.instance().getVariable("CACHE", "ROOT"));    	
    	System.out.println(VariableFactory.instance().getVariable("CACHE", "ROOT.strs"));
    	System.out.println(VariableFactory.instance().getVariable("CACHE", "ROOT.strs.1"));
    	System.out.println(VariableFactory.instance().getVariable("CACHE", "ROOT.strs2"));
    	System.out.println(VariableFactory.instance().getVariable("CACHE", "ROOT.strs2.2"));
    	
    	
    }

}
