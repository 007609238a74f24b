/*
 * Resolves REQUEST-scope variables as attributes of the current request; with no request bound it
 * logs a warning and returns null, and config ignores its arguments.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import javax.servlet.http.HttpServletRequest;

/**
 * request变量适配器
 */
public class RequestVariableAdapter implements IVariableAdapter{

	public String getScope() {
		return "REQUEST";
	}

	public Object getVariable(String name) {
		HttpServletRequest request=ApplicationManager.getRequest();
		if(request==null){
			Log.warn("当前的Request为空，请确保正确配置了框架");
			return null;
		}
		return request.getAttribute(name);
	}

	public void config(String name, AdapterConfig... configs) {
		
	}
}
