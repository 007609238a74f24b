/*
 * Answers read-only questions about deployed processes, running instances, tasks and history in an
 * Activiti engine, and turns engine objects into the project's own beans through a helper. Most
 * lookups call the repository, runtime, task, form and history services inherited from the base
 * class. Definition-based queries load a deployed ProcessDefinitionEntity and walk its activities
 * and outgoing transitions. Task-based overloads first load the task, merge its execution's
 * variables with caller values, and then hand off to the definition-based overload. Two queries
 * read assignee and copy-recipient details with SQL against project tables instead of the engine
 * API.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.bean.ActivityBean;
import com.renletro.bpm.bean.DeploymentBean;
import com.renletro.bpm.bean.DrivenActivityUserInfo;
import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.ProcInstBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.bean.TransitionBean;
import com.renletro.bpm.core.IBpmEngineQuerier;
import com.renletro.bpm.engine.activiti.util.ActivitiHelper;
import com.renletro.bpm.engine.activiti.util.expression.ActivitiVariableScope;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.Expression;
import org.activiti.engine.form.FormProperty;
import org.activiti.engine.form.TaskFormData;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.form.DefaultTaskFormHandler;
import org.activiti.engine.impl.form.FormPropertyHandler;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.HistoricProcessInstanceEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;

/**
 * Keeps no state of its own between calls, so each method queries the engine or database afresh.
 */
public class ActivitiEngineQuerier extends ActivitiBaseEngine implements IBpmEngineQuerier {

	@Override
	public Boolean isDeploymentExists(DeploymentBean deploymentBean) throws BpmException {
		// A deployment counts as present only when the engine lists at least one resource name for
		// its id, so an empty resource list yields false.
		if (repositoryService.getDeploymentResourceNames(deploymentBean.getDeployId()).size() < 1) {
			return false;
		}
		return true;
	}

	@Override
	public InputStream getDeployedProcessResource(DeploymentBean deploymentBean) throws BpmException {
		return repositoryService.getResourceAsStream(deploymentBean.getDeployId(), deploymentBean.getResourceName());
	}

	@Override
	public DeploymentBean getDeploymentByProcDefId(String procDefId) throws BpmException {
		ProcessDefinitionEntity processDefinitionEntity = getProcessDefinitionEntity(procDefId);

		return ActivitiHelper.converProcessDefinitionEntityToDeploymentBean(processDefinitionEntity);
	}

	@Override
	public DeploymentBean getDeploymentByKey(String procDefKey, Integer version) throws BpmException {
		ProcessDefinition def = null;
		// A null, zero or negative version selects the latest deployed version of the key; for
		// example, version 0 falls to latestVersion() and version 3 asks for exactly version 3.
		// singleResult() returns null when nothing matches.
		if (version != null && version > 0) {
			def = repositoryService.createProcessDefinitionQuery().processDefinitionKey(procDefKey).processDefinitionVersion(version).singleResult();
		} else {
			def = repositoryService.createProcessDefinitionQuery().processDefinitionKey(procDefKey).latestVersion().singleResult();
		}
		return ActivitiHelper.converProcessDefinitionEntityToDeploymentBean((ProcessDefinitionEntity) def);
	}

	@Override
	public ProcInstBean getProcInstByProcInstId(String procInstId) throws BpmException {
		// singleResult() gives null for an unknown instance id, and that null goes straight to the
		// converter.
		HistoricProcessInstanceEntity historicProcessInstance = (HistoricProcessInstanceEntity) historyService.createHistoricProcessInstanceQuery().processInstanceId(procInstId)
				.singleResult();
		
		return ActivitiHelper.converHistoricProcessInstanceEntityToProcInstBean(historicProcessInstance);
	}

	public ExecutionEntity getExecutionEntityByExecutionId(String executionId) throws BpmException {
		return (ExecutionEntity) runtimeService.createExecutionQuery().executionId(executionId).singleResult();
	}

	public ProcessDefinitionEntity getProcessDefinitionEntity(String procDefId) throws BpmException {
		// Uses the RepositoryServiceImpl-specific getDeployedProcessDefinition, so the repository
		// service must be that implementation or the cast fails.
		ProcessDefinitionEntity processDefinition = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(procDefId);
		return processDefinition;
	}

	@Override
	public TaskBean getTaskBeanById(String taskId) throws BpmException {
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		// Returns null instead of converting when no active task has this id.
		return task == null ? null : ActivitiHelper.converTaskToTaskBean(task);
	}

	@Override
	public DrivenInfoBean getDrivenInfo(String procDefId, String curActivityId, Map params) throws BpmException {
		return ActivitiHelper.getDrivenInfo(procDefId, curActivityId, params);
	}
	
	@Override
	public DrivenInfoBean getDrivenInfo(String taskId, String procDefId, String curActivityId, Map params) throws BpmException {
		// The task must still be active, because its execution id is read straight from the query
		// result.
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		Map<String, Object> bpmVariables = getRunningVariablesByExecutionId(task.getExecutionId());
		// When the caller gave no map, the engine's variable map is used as is; otherwise the
		// caller's map is changed in place, and engine variables overwrite caller entries with the
		// same name.
		if (params == null){
			params = bpmVariables;
		}
		else{
			params.putAll(bpmVariables);
		}
		return getDrivenInfo(procDefId,curActivityId,params);
	}

	@Override
	public DrivenInfoBean getDrivenInfo(String procDefId, Map params) throws BpmException {
		List<ActivityBean> allActivities = getAllActivities(procDefId);
		// Uses the first activity of type startEvent in the definition's activity order as the
		// starting point.
		for (ActivityBean activityBean : allActivities) {
			if ("startEvent".equals(activityBean.getType())) {
				return getDrivenInfo(procDefId, activityBean.getId(), params);
			}
		}
		// With no start event the result is a bean carrying only driven state 1.
		DrivenInfoBean drivenInfoBean = new DrivenInfoBean();
		drivenInfoBean.setDrivenState(1);
		return drivenInfoBean;
	}

	@Override
	public List<TaskBean> getTasksByProcInstId(String procInstId) throws BpmException {
		List<TaskBean> tasks = new ArrayList<TaskBean>();
		List<Task> activitiTasks = taskService.createTaskQuery().processInstanceId(procInstId).list();
		for (Task activitiTask : activitiTasks) {
			tasks.add(ActivitiHelper.converTaskToTaskBean(activitiTask));
		}
		return tasks;
	}

	@Override
	public Map<String, Object> getFormDataByTaskId(String taskId) throws BpmException {
		Map<String, Object> formDataMap = new HashMap<String, Object>();
		TaskFormData fromData = formService.getTaskFormData(taskId);
		List<FormProperty> formProperties = fromData.getFormProperties();
		// Maps each form property id to its current value; if two properties share an id, the
		// later one wins.
		for (FormProperty formProperty : formProperties) {
			formDataMap.put(formProperty.getId(), formProperty.getValue());
		}
		return formDataMap;
	}

	@Override
	public Map<String, Object> getFormDataByActivityId(String procDefId, String activityId) throws BpmException {
		Map<String, Object> formDataMap = new HashMap<String, Object>();
		ProcessDefinitionEntity entity = getProcessDefinitionEntity(procDefId);
		Map<String, TaskDefinition> taskDef = entity.getTaskDefinitions();
		TaskDefinition definition = taskDef.get(activityId);
		// An activity id with no task definition, such as a gateway or event, gives an empty map.
		if (definition != null) {
			// Assumes the task form handler is a DefaultTaskFormHandler; another handler type
			// would fail this cast.
			DefaultTaskFormHandler activitiForm = (DefaultTaskFormHandler) definition.getTaskFormHandler();
			List<FormPropertyHandler> params = activitiForm.getFormPropertyHandlers();
			for (FormPropertyHandler formPropertyHandler : params) {
				formDataMap.put(formPropertyHandler.getId(), formPropertyHandler.getDefaultExpression());
			}
			return formDataMap;
		} else {
			return formDataMap;
		}
	}

	@Override
	public ActivityBean getCurActivity(String taskId) throws BpmException {
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		ExecutionEntity execution = getExecutionEntityByExecutionId(task.getExecutionId());
		// Resolves the execution's live activity id in the task's deployed definition, so the
		// result is where the execution currently sits.
		ActivityImpl curActivity = getProcessDefinitionEntity(task.getProcessDefinitionId()).findActivity(execution.getActivityId());
		return ActivitiHelper.converActivityImplToActivity(curActivity);
	}

	@Override
	public List<ActivityBean> getNextActivities(String taskId, Map<String, Object> businessVariable) throws BpmException {
		List<ActivityBean> activityBeans = new ArrayList<ActivityBean>();
		TaskBean taskBean = getTaskBeanById(taskId);
		String procDefId = taskBean.getProcDefId();
		String activityId = taskBean.getCurActivity().getId();
		String executionId = taskBean.getExecutionId();
		Map<String, Object> bpmVariables = getRunningVariablesByExecutionId(executionId);
		// Business variables are added after the engine variables, so a business value overrides
		// an engine variable with the same name.
		if (businessVariable != null) {
			bpmVariables.putAll(businessVariable);
		}

		activityBeans = getNextActivities(procDefId, activityId, bpmVariables);

		return activityBeans;
	}

	@Override
	public List<ActivityBean> getNextActivities(String procDefId, String activityId, Map<String, Object> variables) throws BpmException {
		List<ActivityBean> activityBeans = new ArrayList<ActivityBean>();
		ActivityImpl curActivity = getProcessDefinitionEntity(procDefId).findActivity(activityId);
		for (PvmTransition transition : curActivity.getOutgoingTransitions()) {
			TransitionBean transitionBean = ActivitiHelper.converPvmTransitionToTransitionBean(transition);
			ActivityImpl activityImpl = (ActivityImpl) transition.getDestination();
			//分支节点，继续向后查找
			if (ActivitiHelper.isActivityBranch(activityImpl)) {
				activityBeans.addAll(getNextActivities(procDefId, activityImpl.getId(), variables));
			} else if (!StringUtil.isNull(transitionBean.getConditionExpression())) {
				if (ActivitiHelper.checkExpression(transitionBean.getConditionExpression(), variables)) {
					activityBeans.add(ActivitiHelper.converActivityImplToActivity(activityImpl, transitionBean));
				}
			} else {
				activityBeans.add(ActivitiHelper.converActivityImplToActivity(activityImpl, transitionBean));
			}
		}
		return activityBeans;
	}

	@Override
	public List<ActivityBean> getNextActivities(String procDefId, String activityId) throws BpmException {
		List<ActivityBean> activityBeans = new ArrayList<ActivityBean>();
		ActivityImpl curActivity = getProcessDefinitionEntity(procDefId).findActivity(activityId);
		for (PvmTransition transition : curActivity.getOutgoingTransitions()) {
			ActivityImpl activityImpl = (ActivityImpl) transition.getDestination();
			if (ActivitiHelper.isActivityBranch(activityImpl)) {
				activityBeans.addAll(getNextActivities(procDefId, activityImpl.getId()));
			} else {
				activityBeans.add(ActivitiHelper.converActivityImplToActivity(activityImpl));
			}
		}
		return activityBeans;
	}

	@Override
	public List<ActivityBean> getAllActivities(String procDefID) throws BpmException {
		List<ActivityBean> result = new ArrayList<ActivityBean>();
		ProcessDefinitionEntity processDefinition = getProcessDefinitionEntity(procDefID);
		List<ActivityImpl> activitiList = processDefinition.getActivities();
		for (ActivityImpl activityImpl : activitiList) {
			result.add(ActivitiHelper.converActivityImplToActivity(activityImpl));
		}
		return result;
	}

	@Override
	public Map<String, Object> getRunningVariablesByExecutionId(String executionId) throws BpmException {
		// Returns variables visible from the execution, including those inherited from parent
		// scopes.
		return runtimeService.getVariables(executionId);
	}

	@Override
	public Map<String, Object> getRunningVariablesLocalByExecutionId(String executionId) throws BpmException {
		// Returns only variables set directly on this execution, without parent scopes.
		return runtimeService.getVariablesLocal(executionId);
	}

	public void aa() {
		List<Task> tasks = taskService.createTaskQuery().taskCandidateUser("62").list();
		System.out.println(tasks.size() + "个任务");
		for (Task t : tasks) {
			System.out.println(t.getId() + ":" + t.getName());
		}
	}

	@Override
	public Collection<String> getPreSetAssignees(String procDefId, String activityId, Map params) throws BpmException {
		ActivityImpl act = getProcessDefinitionEntity(procDefId).findActivity(activityId);
		if (act != null && "userTask".equalsIgnoreCase(StringUtil.valueOf(act.getProperty("type")))) {
			ActivityBehavior behavior = act.getActivityBehavior();
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			// Expressions are evaluated only against params, so any variable they need must be in
			// that map.
			ActivitiVariableScope var = new ActivitiVariableScope(params, params);
			Collection assignees = null;

			if (behavior instanceof MultiInstanceActivityBehavior) {
				Expression exp = ((MultiInstanceActivityBehavior) behavior).getCollectionExpression();
				String collectionVar = ((MultiInstanceActivityBehavior) behavior).getCollectionVariable();
				Object obj = null;
				// The collection expression takes priority; the plain collection variable name is
				// looked up in params only when no expression is set.
				if (exp != null) {
					obj = exp.getValue(var);
				} else if (collectionVar != null) {
					obj = params.get(collectionVar);
				}
				if (obj != null) {
					// A single scalar becomes a one-element list of its string form; for example,
					// Integer 42 gives ["42"].
					if (obj instanceof String || obj instanceof Long || obj instanceof Integer || obj instanceof Short) {
						assignees = new ArrayList(1);
						assignees.add(StringUtil.valueOf(obj));
					} else if (obj instanceof String[]) {
						assignees = new ArrayList(((String[]) obj).length);
						assignees.addAll(Arrays.asList((String[]) obj));
					} else if (obj instanceof Long[]) {
						assignees = new ArrayList(((Long[]) obj).length);
						// Long arrays keep their Long elements instead of turning them into
						// strings.
						assignees.addAll(Arrays.asList((Long[]) obj));
					} else if (obj instanceof Collection) {
						// A Collection value is returned as the same object the expression or
						// params supplied.
						assignees = (Collection) obj;
					}
				}
			} else if (behavior instanceof UserTaskActivityBehavior) {
				Expression exp = ((UserTaskActivityBehavior) behavior).getTaskDefinition().getAssigneeExpression();
				// For a single-instance user task the evaluated assignee is returned unchanged,
				// whatever its type.
				Object assignee = exp != null ? exp.getValue(var) : null;
				if (assignee != null) {
					assignees = new ArrayList(1);
					assignees.add(assignee);
				}
			}
			return assignees;
		}
		return null;
	}

	@Override
	public ActivityBean getBackActivity(ActivityBean sourceAct, String procInstId) throws Exception {
		// The fallback target comes from the activity's fallbackDestinationActivity property in
		// the deployed definition.
		ActivityImpl currActivity = getProcessDefinitionEntity(sourceAct.getProcDefId()).findActivity(sourceAct.getId());
		//取活动上配置的回退目标活动
		String destinationActId = (String)currActivity.getProperty("fallbackDestinationActivity");
		ActivityImpl destinationActivtiy = getProcessDefinitionEntity(sourceAct.getProcDefId()).findActivity(destinationActId);
		return ActivitiHelper.converActivityImplToActivity(destinationActivtiy);
	}
	
	@Override
	public List<DrivenActivityUserInfo> getTaskUserInfo( ActivityBean activityBean , String procInstId ) throws Exception {
		HistoricTaskInstance tempHisTask = null;
		List<DrivenActivityUserInfo> drivenActivityUserInfoArrayList = null;
		// Finished tasks are sorted by end time newest first, so the loop picks the most recent
		// completed task for this activity.
		List<HistoricTaskInstance> hisTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(procInstId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
		for(HistoricTaskInstance hisTask : hisTaskList) {
			if(activityBean.getId().equals(hisTask.getTaskDefinitionKey())){
				tempHisTask=hisTask;
				break;
			}
		}
		// Returns null, not an empty list, when the activity has no finished task in this
		// instance.
		if(tempHisTask == null) return null;
		// From the chosen task, the SQL finds its activity instance, then every task of that same
		// activity instance, and returns their assignees joined to user names with the main and
		// must flags.
		String taskUserHandelInfoSql = "select btai.assignee,spu.name,btai.main_flag,btai.must_flag from bpm_task_assignee_info btai, sys_p_user spu  where 1=1 and spu.id = btai.ASSIGNEE  and btai.task_id in(select task_id from bpm_his_act_task where act_inst_id in (select bha.id from bpm_his_act_task bhat, bpm_his_act bha where bhat.task_id = ? and bha.ID = bhat.ACT_INST_ID))";
		drivenActivityUserInfoArrayList = QueryRunner.queryResultSet(taskUserHandelInfoSql, new Object[]{tempHisTask.getId()}, new ResultSetHandler<List<DrivenActivityUserInfo>>(){

			@Override
			public List<DrivenActivityUserInfo> handle(ResultSet rs) throws Exception {
				List<DrivenActivityUserInfo> actUserInfoList = new ArrayList<DrivenActivityUserInfo>();
				while(rs.next()){
					DrivenActivityUserInfo actUserInfo = new DrivenActivityUserInfo();
					actUserInfo.setId(rs.getString("assignee"));
					actUserInfo.setName( rs.getString("name"));
					// Under JDBC, getBoolean reads a SQL NULL flag as false.
					actUserInfo.setMainFlag(rs.getBoolean("main_flag"));
					actUserInfo.setMustFlag(rs.getBoolean("must_flag"));
					actUserInfoList.add(actUserInfo);
				}
				return actUserInfoList;
			}});
		return drivenActivityUserInfoArrayList;
	}
	@Override
	public List<DrivenActivityUserInfo> getCopyUserInfo( ActivityBean activityBean, String procInstId ) throws Exception {
		// The inner query orders copy records for this instance and activity by copy time, newest
		// first, and the ROWNUM filter keeps only that newest record; its receivers are then
		// joined to user names. With no copy record the result is an empty list.
		String copyUserInfoSql = "select spu.id , spu.name from (select id from(" + 
								" select btc.id from bpm_task_copy btc where btc.proc_inst_id =? and act_id = ? order by copy_time desc)" + 
								" where rownum = 1) btc," + 
								" bpm_task_copy_receiver btcr, sys_p_user spu" + 
								" where  btc.id = btcr.TASK_COPY_ID and btcr.RECEIVER_ID = spu.ID";
		List<DrivenActivityUserInfo> actUserInfoList = QueryRunner.queryResultSet(copyUserInfoSql, new Object[]{procInstId,activityBean.getId()  }, new ResultSetHandler<List<DrivenActivityUserInfo>>(){

			@Override
			public List<DrivenActivityUserInfo> handle(ResultSet rs) throws Exception {
				List<DrivenActivityUserInfo> actUserInfoList = new ArrayList<DrivenActivityUserInfo>();
				while(rs.next()){
					DrivenActivityUserInfo actUserInfo = new DrivenActivityUserInfo();
					actUserInfo.setId(rs.getString("id"));
					actUserInfo.setName( rs.getString("name"));
					actUserInfoList.add(actUserInfo);
				}
				return actUserInfoList;
			}});
		return actUserInfoList;
	}

	public static void main(String[] args) throws BpmException, DBException {
		new ActivitiEngineQuerier();
	}
}
