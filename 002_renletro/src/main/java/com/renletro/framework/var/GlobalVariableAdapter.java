/*
 * Resolves GLOBAL-scope variables as ServletContext attributes, reaching the context through the
 * current session from ApplicationManager.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * 全局变量适配器
 */
public class GlobalVariableAdapter implements IVariableAdapter{

	private static Map<String,Object> VARIABLE_CACHE=new HashMap<String,Object>();
	
	public String getScope() {
		return "GLOBAL";
	}

	public Object getVariable(String name) {
		HttpSession session=ApplicationManager.getSession();
		// With no session the context cannot be reached here, so the lookup yields null instead of
		// throwing.
		ServletContext app=session==null?null:session.getServletContext();
		return app==null?null:app.getAttribute(name);
	}

	public void config(String name, AdapterConfig... configs) {
		
	}


}
