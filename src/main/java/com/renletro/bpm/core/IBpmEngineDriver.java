/*
 * Declares the operations that move a process forward: starting and deleting instances; claiming,
 * saving, completing and delegating tasks; updating a business key; and checks before completion.
 * Every method reports failure with BpmException.
 */
package com.renletro.bpm.core;

import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.exception.BpmException;

import java.util.Map;

/**
 * 流程驱动接口
 */
public interface IBpmEngineDriver {

	/**
	 * 启动一个流程实例
	 * @param procDefId
	 * @param businessKey
	 * @param userId
	 * @param drivenInfo
	 * @param variables
	 * @return
	 * @throws BpmException
	 */
	public String startProcessInstance(String procDefId, String businessKey, String userId, DrivenInfoBean drivenInfo, Map<String, Object> variables) throws BpmException;
	public void deleteProcessInstance(String procInstId, String deleteReason, Map<String, Object> variables) throws BpmException;
	public void claimTask(String taskId, String userId) throws BpmException;
	public void updateBusinessKey(String procInstId, String businessKey) throws BpmException;
	public void saveTaskData(String taskId, Map<String, Object> variables) throws BpmException;
	public void completeTask(String taskId, String userId, DrivenInfoBean drivenInfo, Map<String, ? extends Object> variables) throws BpmException;
	/**
	 * content is varargs, so callers may pass no text at all.
	 */
	public void delegateTask(String taskId, String fromUserId, String toUserId, String... content) throws BpmException;
	public String canComplete(TaskBean task, String userId) throws BpmException;

	/**
	 * BpmTaskCompleteChecker treats a null result as permission to complete, and any returned
	 * string as a refusal.
	 */
	public String canDrive(TaskBean task, String userId) throws BpmException;
}
