/*
 * Echoes an HTTP request back as a plain-text JSON reply: apply copies every request parameter
 * into a successful BpmDataBean under a test key.
 */
package com.renletro.bpm.test;

import com.renletro.bpm.bean.BpmDataBean;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

import java.util.Enumeration;

public class TestApplyAction extends BaseAction {

	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}
	
	public Object apply(){
		request.setAttribute("_ContentType", "text/plain");
		response.setContentType("text/plain");
		// A missing procInstId gives the key "null:TEST", since string concatenation prints null
		// that way.
		BpmDataBean bdb = new BpmDataBean(true, request.getParameter("procInstId") + ":TEST");
		Enumeration<String> names = request.getParameterNames();
		// procInstId is copied again here as a variable; for a name sent several times
		// getParameter gives only its first value.
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			bdb.addVariable(name, request.getParameter(name));
		}
		return new JsonObject(new Header(0, "申请成功"), bdb);
	}

}
