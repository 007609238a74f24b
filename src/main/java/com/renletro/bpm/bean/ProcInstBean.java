/*
 * Holds a process instance's id, business key, start activity id and starting user id, each stored
 * and returned as given.
 */
package com.renletro.bpm.bean;

/**
 * 流程实例Bean，由历史流程实例转换而来。
 */
public class ProcInstBean extends BaseBpmBean {

	/**
	 * 流程实例Id
	 */
	private String procInstId;
	/**
	 * 业务主键（已去掉 "流程实例Id:" 前缀）
	 */
	private String businessKey;
	/**
	 * 启动环节Id
	 */
	private String startActivityId;
	/**
	 * 流程启动人Id
	 */
	private String startUserId;

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	/**
	 * Returns the key exactly as set; the setter does no stripping, so removing the prefix is left
	 * to whoever fills the bean.
	 */
	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getStartActivityId() {
		return startActivityId;
	}

	public void setStartActivityId(String startActivityId) {
		this.startActivityId = startActivityId;
	}

	public String getStartUserId() {
		return startUserId;
	}

	public void setStartUserId(String startUserId) {
		this.startUserId = startUserId;
	}

}
