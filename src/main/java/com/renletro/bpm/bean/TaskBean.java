/*
 * Holds a task's ids, name, assignee, creation and due times, the linked deployment,
 * process-instance and current-activity beans, and a fall-back permission flag, all through plain
 * accessors that store and return what they are given.
 */
package com.renletro.bpm.bean;

import java.util.Date;

/**
 * 流程任务Bean。由 ActivitiHelper.converTaskToTaskBean 从引擎任务转换而来，
 * 并通过 JSON 在前台与 BpmAction 之间往返（BpmDataBean.taskBean）。
 * bpmObject 中保存引擎的原始任务对象，不参与 JSON 序列化。
 */
public class TaskBean extends BaseBpmBean {

	/**
	 * 任务Id
	 */
	private String taskId;
	/**
	 * 任务名称
	 */
	private String taskName;
	/**
	 * 流程定义Id
	 */
	private String procDefId;
	/**
	 * 流程实例Id
	 */
	private String procInstId;
	/**
	 * 执行实例Id
	 */
	private String executionId;
	/**
	 * 任务办理人（用户Id）。属性名沿用调用方的 assingee 写法，前台 JSON 也按此名称读写
	 */
	private String assingee;
	/**
	 * 任务创建时间
	 */
	private Date createTime;
	/**
	 * 任务到期时间
	 */
	private Date dueDate;
	/**
	 * 任务所属的流程部署（定义）信息
	 */
	private DeploymentBean deploymentBean;
	/**
	 * 任务所属的流程实例信息
	 */
	private ProcInstBean procInstBean;
	/**
	 * 任务当前所在的环节
	 */
	private ActivityBean curActivity;
	/**
	 * 当前用户能否回退（驳回）该任务：没有主办人或当前用户就是主办人时为 true
	 */
	private boolean canFallBack;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	/**
	 * procInstId and procDefId here are held apart from those on procInstBean and deploymentBean;
	 * setting one does not update the others.
	 */
	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	/**
	 * The property is assingee as written; a key spelled assignee would not reach this field
	 * through bean-property binding.
	 */
	public String getAssingee() {
		return assingee;
	}

	public void setAssingee(String assingee) {
		this.assingee = assingee;
	}

	/**
	 * Returns the stored Date object itself, so changing it with setTime alters this task's value
	 * too.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * The nested beans are null until set, so reading through them, e.g. getCurActivity().getId(),
	 * needs a null check first.
	 */
	public DeploymentBean getDeploymentBean() {
		return deploymentBean;
	}

	public void setDeploymentBean(DeploymentBean deploymentBean) {
		this.deploymentBean = deploymentBean;
	}

	public ProcInstBean getProcInstBean() {
		return procInstBean;
	}

	public void setProcInstBean(ProcInstBean procInstBean) {
		this.procInstBean = procInstBean;
	}

	public ActivityBean getCurActivity() {
		return curActivity;
	}

	public void setCurActivity(ActivityBean curActivity) {
		this.curActivity = curActivity;
	}

	/**
	 * Primitive boolean, so a task whose flag was never set reports false, the same as an explicit
	 * denial.
	 */
	public boolean isCanFallBack() {
		return canFallBack;
	}

	public void setCanFallBack(boolean canFallBack) {
		this.canFallBack = canFallBack;
	}

}
