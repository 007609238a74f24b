/*
 * Describes how assignees are picked for one selector component in a process definition: the
 * selector's identity, how organizations and users are shown, which DS names feed each view, and
 * the candidate organization and assignee lists. It is a plain holder whose fields are each set
 * and read through their own accessor. Nothing is checked or defaulted, so unset fields stay null.
 * It has the same fields as AssigneeSelectorViewBean.
 */
package com.renletro.bpm.bean;

import java.util.List;

/**
 * 办理人指定方式。用于在流程定义中指定特定组件的办理人指定方式。
 * @className:com.renletro.bpm.bean.AssigneeSelectTypeBean
 */
public class AssigneeSelectTypeBean{
	/**
	 * 组件Id
	 */
	private String selectorId;
	/**
	 * 组件编号
	 */
	private String selectorCode;
	/**
	 * 组件名称
	 */
	private String selectorName;
	
	/**
	 * 组织指定时的显示方式。0：树形；1：表格（列表）；
	 */
	private String orgShowType;
	/**
	 * 组织树形显示时对应的DS名称
	 */
	private String orgTreeDS;
	/**
	 * 组织表格（列表）显示时对应的DS名称
	 */
	private String orgListDS;
	
	/**
	 * 用户指定时的显示方式。0：分组树形下显示部门及人员；1：仅显示人员（列表）；
	 */
	private String userShowType;
	/**
	 * 树形节点查询用DS名称
	 */
	private String userTreeDS;
	/**
	 * 详细内容查询用DS名称
	 */
	private String userListDS;
	
	/**
	 * Candidate organizations for this selector. The setter stores the caller's list reference, so
	 * later changes to that list show through here.
	 */
	private List<AssigneeOrgBean>  orgs;
	
	/**
	 * Candidate assignees. Like orgs, this is null until set, and the getter hands out the stored
	 * list itself rather than a copy.
	 */
	private List<AssigneeBean> assignees;

	public String getSelectorId() {
		return selectorId;
	}

	public void setSelectorId(String selectorId) {
		this.selectorId = selectorId;
	}

	public String getSelectorCode() {
		return selectorCode;
	}

	public void setSelectorCode(String selectorCode) {
		this.selectorCode = selectorCode;
	}

	public String getSelectorName() {
		return selectorName;
	}

	public void setSelectorName(String selectorName) {
		this.selectorName = selectorName;
	}

	public String getOrgShowType() {
		return orgShowType;
	}

	public void setOrgShowType(String orgShowType) {
		this.orgShowType = orgShowType;
	}

	public String getOrgTreeDS() {
		return orgTreeDS;
	}

	public void setOrgTreeDS(String orgTreeDS) {
		this.orgTreeDS = orgTreeDS;
	}

	public String getOrgListDS() {
		return orgListDS;
	}

	public void setOrgListDS(String orgListDS) {
		this.orgListDS = orgListDS;
	}

	public String getUserShowType() {
		return userShowType;
	}

	public void setUserShowType(String userShowType) {
		this.userShowType = userShowType;
	}

	public String getUserTreeDS() {
		return userTreeDS;
	}

	public void setUserTreeDS(String userTreeDS) {
		this.userTreeDS = userTreeDS;
	}

	public String getUserListDS() {
		return userListDS;
	}

	public void setUserListDS(String userListDS) {
		this.userListDS = userListDS;
	}

	public List<AssigneeOrgBean> getOrgs() {
		return orgs;
	}

	public void setOrgs(List<AssigneeOrgBean> orgs) {
		this.orgs = orgs;
	}

	public List<AssigneeBean> getAssignees() {
		return assignees;
	}

	public void setAssignees(List<AssigneeBean> assignees) {
		this.assignees = assignees;
	}
	
}
