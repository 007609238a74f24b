/*
 * Resolves "PARAM" scope variables from the current request's parameters, logging a warning and
 * returning null when no request is bound.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import javax.servlet.http.HttpServletRequest;

public class RequestParamVariableAdapter implements IVariableAdapter {

	public String getScope() {
		return "PARAM";
	}

	public boolean eval() {
		return false;
	}

	public Object getVariable(String name) {
        HttpServletRequest request = ApplicationManager.getRequest();
        if (request == null){
        	Log.warn("当前的Request为空，请确保正确配置了框架");
            return null;
        }
        
        // A single value is returned as a String and several as a String[], e.g. ?a=1&a=2 gives
        // {"1","2"}; an absent parameter gives null.
        String[] params=request.getParameterValues(name);
        if(params==null||params.length==0)
        	return null;
        return params.length==1?params[0]:params;
	}

	public void config(String name, AdapterConfig... configs) {
		//ignore			
	}

}
