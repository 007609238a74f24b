/*
 * Resolves "GLOBAL" scope variables as attributes of the servlet context, which it reaches through
 * the current session.
 */
package com.renletro.framework.var;

import com.renletro.framework.core.ApplicationManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class GlobalVariableAdapter implements IVariableAdapter {

	private static Map<String,Object> VARIABLE_CACHE = new HashMap<String,Object>();
	
	/*
	 * 是否支持多级属性链
	 */
	public boolean eval() {
		return false;
	}

	@Override
	public String getScope() {
		return "GLOBAL";
	}

	@Override
	public Object getVariable(String name) {
		
        // The context is found only through the session, so with no session every lookup returns
        // null.
        HttpSession	session=ApplicationManager.getSession();
        ServletContext app=session==null?null:session.getServletContext();
        
        return app==null?null:app.getAttribute(name);
	}

	@Override
	public void config(String name, AdapterConfig... configs) {
		//ignore
	}

}
