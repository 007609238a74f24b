/*
 * Declares lookups against the engine for deployments and their resources, process instances,
 * tasks and their form data, and driven info. It also covers next, back and all activities,
 * running variables, preset assignees, and task and copy receiver details.
 */
package com.renletro.bpm.core;

import com.renletro.bpm.bean.ActivityBean;
import com.renletro.bpm.bean.DeploymentBean;
import com.renletro.bpm.bean.DrivenActivityUserInfo;
import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.ProcInstBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.exception.BpmException;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 流程查询接口
 */
public interface IBpmEngineQuerier {
	public Boolean isDeploymentExists(DeploymentBean deployment) throws BpmException;
	public InputStream getDeployedProcessResource(DeploymentBean deployment) throws BpmException;
	public DeploymentBean getDeploymentByProcDefId(String procDefId) throws BpmException;
	public DeploymentBean getDeploymentByKey(String procDefKey, Integer versionNo) throws BpmException;
	public ProcInstBean getProcInstByProcInstId(String procInstId) throws BpmException;
	public Map<String, Object> getFormDataByTaskId(String taskId) throws BpmException;
	public Map<String, Object> getFormDataByActivityId(String procInstId, String activityId) throws BpmException;
	public TaskBean getTaskBeanById(String id) throws BpmException;
	/**
	 * The three getDrivenInfo overloads differ in their inputs. One takes an activity id, one
	 * takes an activity definition id plus a user id, and one takes only the process definition
	 * and variables. In each, variables is a raw Map.
	 */
	public DrivenInfoBean getDrivenInfo(String procDefId, String activityId, Map variables) throws BpmException;
	public DrivenInfoBean getDrivenInfo(String procDefId, String actDefId, String userId, Map variables) throws BpmException;
	public DrivenInfoBean getDrivenInfo(String procDefId,Map variables) throws BpmException;
	public List<TaskBean> getTasksByProcInstId(String procInstId) throws BpmException;
	public ActivityBean getCurActivity(String taskId) throws BpmException;
	/**
	 * Of the getNextActivities overloads, one takes an activity id and variables, one adds the
	 * current activity definition id, and one takes both ids without variables.
	 */
	public List<ActivityBean> getNextActivities(String actDefId, Map<String,Object> variables) throws BpmException;
	public List<ActivityBean> getNextActivities(String actDefId, String currentActDefId,Map<String,Object> variables) throws BpmException;
	public List<ActivityBean> getNextActivities(String actDefId, String currentActDefId) throws BpmException;
	public List<ActivityBean> getAllActivities(String procDefId) throws BpmException;
	public Map<String, Object> getRunningVariablesByExecutionId(String executionId) throws BpmException;
	public Map<String, Object> getRunningVariablesLocalByExecutionId(String executionId) throws BpmException;
	public Collection<String> getPreSetAssignees(String procDefId, String actDefId, Map variables) throws BpmException;
	/**
	 * Callers of this method and the two below must handle Exception, not only BpmException.
	 */
	public ActivityBean getBackActivity(ActivityBean act, String procInstId) throws Exception;
	public List<DrivenActivityUserInfo> getTaskUserInfo(ActivityBean actbean, String procInstId)throws Exception;
	public List<DrivenActivityUserInfo> getCopyUserInfo(ActivityBean actOfCopy, String procInstId) throws Exception;
}
