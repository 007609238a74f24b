/*
 * Holds one approval decision: who approved, whether it passed, when, and the remark. The
 * constructor sets all four at once, and setters can change each one afterwards. BpmDataBean
 * carries one of these alongside its business data.
 */
package com.renletro.bpm.bean;

import java.util.Date;

public class ApprovalBean {

	protected String approvalUserId; //审批用户id
	protected boolean approvalResult; //审批结果
	protected Date approvalTime; //审批时间
	protected String approvalInfo; //审批意见
	
	/**
	 * No argument is checked, so null ids, times or remarks are stored as given, and the Date is
	 * kept by reference rather than copied.
	 */
	public ApprovalBean(String approvalUserId, boolean approvalResult, Date approvalTime, String approvalInfo) {
		super();
		this.approvalUserId = approvalUserId;
		this.approvalResult = approvalResult;
		this.approvalTime = approvalTime;
		this.approvalInfo = approvalInfo;
	}

	public String getApprovalUserId() {
		return approvalUserId;
	}

	public void setApprovalUserId(String approvalUserId) {
		this.approvalUserId = approvalUserId;
	}

	public boolean isApprovalResult() {
		return approvalResult;
	}

	public void setApprovalResult(boolean approvalResult) {
		this.approvalResult = approvalResult;
	}

	public Date getApprovalTime() {
		return approvalTime;
	}

	public void setApprovalTime(Date approvalTime) {
		this.approvalTime = approvalTime;
	}

	public String getApprovalInfo() {
		return approvalInfo;
	}

	public void setApprovalInfo(String approvalInfo) {
		this.approvalInfo = approvalInfo;
	}

}
