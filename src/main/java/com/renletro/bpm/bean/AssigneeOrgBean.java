/*
 * Holds one selectable department's id and name for assignee choice, stored and returned unchanged
 * through plain accessors.
 */
package com.renletro.bpm.bean;

/**
 * 办理人指定时可选择的部门（组织）。
 */
public class AssigneeOrgBean {

	/**
	 * 部门Id
	 */
	private String orgId;
	/**
	 * 部门名称
	 */
	private String orgName;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

}
