/*
 * Resolves SESSION-scope variables as attributes of the current HTTP session, logging a warning
 * and returning null when there is no session; config does nothing.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import javax.servlet.http.HttpSession;

/**
 * session变量适配器
 */
public class SessionVariableAdapter implements IVariableAdapter{

	public String getScope() {
		return "SESSION";
	}

	public Object getVariable(String name) {
		HttpSession session=ApplicationManager.getSession();
		if(session==null){
			Log.warn("当前的Session为空，请确保正确配置了框架");
			return null;
		}
		return session.getAttribute(name);
	}

	public void config(String name, AdapterConfig... configs) {
		
	}

}
