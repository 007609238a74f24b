/*
 * A plain bean for the logged-in user's profile and login details. Apart from isSuperAdmin, every
 * member is a direct getter or setter. The class is Serializable, and so is UserGroup, the element
 * type of its group array. The whole object, including its groups, can therefore be serialized
 * along with a session attribute. The setters store the values given, with no checks, so fields
 * that are never filled stay null.
 */
package com.renletro.framework.core;

import java.io.Serializable;
import java.util.Date;

/**
 * 当前登录用户信息<br>
 * 登录成功后由LoginUserSession保存在Session中(属性名 LoginUserSession.UserSession_Key),
 * 用户基本信息由查询结果按属性名称填充,登录终端、IP、时间及会话ID在登录时设置
 *
 */
public class LoginUser implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible as long as it is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** 用户ID */
	private Long id;

	/** 用户姓名 */
	private String name;

	/** 登录账号 */
	private String account;

	/** 用户类型,登录/超时/终端策略按用户类型配置 */
	private Integer type_id;

	/** 是否超级管理员: 1-是, 其他-否 */
	private Integer super_admin;

	/** 用户所在部门的路径,如 /1/12/125 */
	private String dept_path;

	/** 用户所属的用户组 */
	private UserGroup[] userGroups;

	/** 登录终端 */
	private String loginTerminal;

	/** 登录IP */
	private String loginIp;

	/** 登录时间 */
	private Date loginTime;

	/** 登录时所在会话的ID */
	private String sessionId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Integer getType_id() {
		return type_id;
	}

	public void setType_id(Integer type_id) {
		this.type_id = type_id;
	}

	public Integer getSuper_admin() {
		return super_admin;
	}

	public void setSuper_admin(Integer super_admin) {
		this.super_admin = super_admin;
	}

	/**
	 * 是否超级管理员(super_admin为1)
	 */
	public boolean isSuperAdmin() {
		// Null, or any value other than 1 such as 0 or 2, gives false.
		return super_admin != null && super_admin.intValue() == 1;
	}

	public String getDept_path() {
		return dept_path;
	}

	public void setDept_path(String dept_path) {
		this.dept_path = dept_path;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes this user's groups.
	 */
	public UserGroup[] getUserGroups() {
		return userGroups;
	}

	/**
	 * Stores the given array reference without copying it, and null is accepted.
	 */
	public void setUserGroups(UserGroup[] userGroups) {
		this.userGroups = userGroups;
	}

	public String getLoginTerminal() {
		return loginTerminal;
	}

	public void setLoginTerminal(String loginTerminal) {
		this.loginTerminal = loginTerminal;
	}

	public String getLoginIp() {
		return loginIp;
	}

	public void setLoginIp(String loginIp) {
		this.loginIp = loginIp;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
