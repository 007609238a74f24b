/*
 * Carries one business step into the process layer: the outcome flag, feedback text, business key
 * and a variable map, plus optional approval, task and routing details. The two non-deprecated
 * constructors create an empty HashMap for the variables, so the variable helpers work at once.
 * The no-argument constructor leaves that map null. Every other field is filled through setters in
 * any order.
 */
package com.renletro.bpm.bean;

import java.util.HashMap;
import java.util.Map;

public class BpmDataBean {

	/**
	 * This is null after the deprecated constructor until setBusinessVariables runs. addVariable,
	 * addVariables, removeVariable and clearVariables all dereference it and throw
	 * NullPointerException in that state.
	 */
	protected Map<String, Object> businessVariables;
	protected boolean businessHandleSuc;
	protected String businessFeedBackInfo;
	protected String businessKey;
	protected ApprovalBean approvalBean;
	protected String taskId;
	protected TaskBean taskBean;
	protected DrivenInfoBean drivenInfoBean;

	/**
	 * 不初始化businessVariables
	 */
	@Deprecated
	public BpmDataBean() {
		super();
	}

	public BpmDataBean(boolean businessHandleSuc, String businessKey) {
		super();
		this.businessVariables = new HashMap<String, Object>();
		this.businessHandleSuc = businessHandleSuc;
		this.businessKey = businessKey;
	}

	public BpmDataBean(boolean businessHandleSuc, String businessKey, String businessFeedBackInfo) {
		super();
		this.businessVariables = new HashMap<String, Object>();
		this.businessHandleSuc = businessHandleSuc;
		this.businessKey = businessKey;
		this.businessFeedBackInfo = businessFeedBackInfo;
	}

	public boolean isBusinessHandleSuc() {
		return businessHandleSuc;
	}

	public void setBusinessHandleSuc(boolean businessHandleSuc) {
		this.businessHandleSuc = businessHandleSuc;
	}

	public String getBusinessFeedBackInfo() {
		return businessFeedBackInfo;
	}

	public void setBusinessFeedBackInfo(String businessFeedBackInfo) {
		this.businessFeedBackInfo = businessFeedBackInfo;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public ApprovalBean getApprovalBean() {
		return approvalBean;
	}

	public void setApprovalBean(ApprovalBean approvalBean) {
		this.approvalBean = approvalBean;
	}

	/**
	 * A later put with the same key replaces the earlier value, so adding "x" twice keeps only the
	 * second value.
	 */
	public void addVariable(String key, Object value) {
		businessVariables.put(key, value);
	}

	public void addVariables(Map<String, Object> variables) {
		businessVariables.putAll(variables);
	}

	public void removeVariable(String key) {
		businessVariables.remove(key);
	}

	public void clearVariables() {
		businessVariables.clear();
	}

	public Map<String, Object> getBusinessVariables() {
		return businessVariables;
	}

	/**
	 * Replaces the map reference outright, so variables added before are dropped from this bean
	 * and later adds go straight into the caller's map.
	 */
	public void setBusinessVariables(Map<String, Object> businessVariables) {
		this.businessVariables = businessVariables;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public TaskBean getTaskBean() {
		return taskBean;
	}

	public void setTaskBean(TaskBean taskBean) {
		this.taskBean = taskBean;
	}

	public DrivenInfoBean getDrivenInfoBean() {
		return drivenInfoBean;
	}

	public void setDrivenInfoBean(DrivenInfoBean drivenInfoBean) {
		this.drivenInfoBean = drivenInfoBean;
	}

}
