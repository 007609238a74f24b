/*
 * A serializable group record whose only non-trivial rule is a default. super_admin starts at 0,
 * so a group that is never given that property reads as "not super admin".
 */
package com.renletro.framework.core;

import java.io.Serializable;

/**
 * 登录用户所属的用户组<br>
 * 登录时由查询结果按属性名称填充(见LoginUser.getUserGroups)
 *
 */
public class UserGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 用户组ID */
	private Long id;

	/** 用户组编码,资源授权按编码匹配 */
	private String code;

	/** 用户组名称 */
	private String name;

	/** 是否超级管理员组: 1-是, 其他-否 */
	private Integer super_admin = 0;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSuper_admin() {
		return super_admin;
	}

	/**
	 * Accepts null, which replaces the default of 0.
	 */
	public void setSuper_admin(Integer super_admin) {
		this.super_admin = super_admin;
	}
}
