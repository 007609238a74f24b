/*
 * Resolves "SESSION" scope variables as attributes of the current session.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import javax.servlet.http.HttpSession;

public class SessionVariableAdapter implements IVariableAdapter {

    public String getScope() {
        return "SESSION";
    }

    public boolean eval() {
        return false;
    }

    public Object getVariable(String name) {
        HttpSession session = ApplicationManager.getSession();
        // With no session bound, a warning is logged and null is returned.
        if (session == null){
        	Log.warn("当前的Session为空，请确保正确配置了框架");
            return null;
        }
        
        return session.getAttribute(name);
    }

	@Override
	public void config(String name, AdapterConfig... configs) {
		//ignore		
	}

}
