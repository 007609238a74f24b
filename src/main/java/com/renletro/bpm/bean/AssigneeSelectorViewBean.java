/*
 * Carries what a page needs to render an assignee picker: the selector's id, code and name, and
 * the show-type flags for organizations and users. It also holds the DS names used by the tree and
 * list views and the organization and assignee lists to offer. Values are filled from a component
 * definition and read back one by one; no method computes or validates anything, so fields never
 * set stay null. Its fields match AssigneeSelectTypeBean, and nothing here copies values between
 * the two.
 */
package com.renletro.bpm.bean;

import java.util.List;

/**
 * 办理人指定组件。根据组件定义设置组件属性，并在页面上呈现办理人选择界面。
 * @className:com.renletro.bpm.bean.AssigneeSelectorViewBean 
 */

public class AssigneeSelectorViewBean {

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
	 * Organizations offered in the picker, held as the same list reference the setter received.
	 */
	private List<AssigneeOrgBean>  orgs;
	
	/**
	 * Assignees offered in the picker. This stays null until setAssignees runs, so readers must
	 * check before iterating.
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

	/**
	 * Any string is accepted; nothing restricts it to the 0 and 1 codes documented on the field,
	 * and userShowType is treated the same way.
	 */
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
