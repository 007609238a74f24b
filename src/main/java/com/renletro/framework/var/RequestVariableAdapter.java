/*
 * Resolves "REQUEST" scope variables as attributes of the current request.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import javax.servlet.http.HttpServletRequest;

public class RequestVariableAdapter implements IVariableAdapter {

    public String getScope() {
        return "REQUEST";
    }

    public boolean eval() {
        return false;
    }

    public Object getVariable(String name) {
        HttpServletRequest request = ApplicationManager.getRequest();
        // With no request bound, a warning is logged and null is returned.
        if (request == null){
        	Log.warn("当前的Request为空，请确保正确配置了框架");
            return null;
        }
        
        return request.getAttribute(name);
    }

	@Override
	public void config(String name, AdapterConfig... configs) {
		//ignore		
	}

}
