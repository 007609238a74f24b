/*
 * Struts action for user management that holds bound properties and has one operation,
 * eidtApplication, which removes the servlet-context attribute keyed by the session user's id;
 * defaultAction returns "list".
 */
package com.renletro.service.security.action;

import com.renletro.framework.spring.BaseAction;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.service.security.entity.SysPUser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;

public class UserManagerAction extends BaseAction{
	private static final long serialVersionUID = 1L;
	private String remessage;
	private JsonObject result;
	private SysPUser newUser;
	public JsonObject getResult() {
		return result;
	}
	
	public void setResult(JsonObject result) {
		this.result = result;
	}
	
	public String getRemessage() {
		return remessage;
	}
	
	public void setRemessage(String remessage) {
		this.remessage = remessage;
	}
	@Override
	protected String defaultAction() throws Exception {
		return "list";
	}
	
	public UserManagerAction() throws Exception{
		
	}
	
	
	/**
	 * The key is the id's string form, so a user with id 42 clears attribute "42"; with no
	 * SysPUser stored under the session key, user.getId() throws NullPointerException.
	 */
	public void eidtApplication() throws Exception{
		HttpServletRequest request=ServletActionContext.getRequest();
		HttpSession session=request.getSession();
		ServletContext application=ServletActionContext.getServletContext();
		SysPUser user=(SysPUser) session.getAttribute("_com_renletro_UserSesion");
		application.removeAttribute(String.valueOf(user.getId()));
	}
	
	

	public SysPUser getNewUser() {
		return newUser;
	}




	public void setNewUser(SysPUser newUser) {
		this.newUser = newUser;
	}
	
	
	
	
}
