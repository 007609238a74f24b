/*
 * Resolves PARAM-scope variables from the current request's parameters, logging a warning and
 * returning null when no request is bound.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求参数变量适配器
 */
public class RequestParamVariableAdapter implements IVariableAdapter{

	public String getScope() {
		return "PARAM";
	}

	public Object getVariable(String name) {
		HttpServletRequest request=ApplicationManager.getRequest();
		if(request==null){
			Log.warn("当前的Request为空，请确保正确配置了框架");
			return null;
		}
		String[] params=request.getParameterValues(name);
		if(params==null||params.length==0)
			return null;
		// For ?id=5 the result is "5"; for ?id=5&id=6 it is the array {"5","6"}.
		return params.length==1?params[0]:params;
	}

	public void config(String name, AdapterConfig... configs) {
		
	}

}
