/*
 * Converts Activiti engine objects, namely process definitions, historic instances, transitions,
 * activities and tasks, into the application's bean types, and answers run-time questions for the
 * flow screens. The activity and task converters call back into the querier of one shared static
 * engine, so they also load form data, deployment, instance and current activity. getDrivenInfo
 * combines the driver's checks on the context's current task with the querier's next activities
 * and pre-set assignees, telling a caller whether the task can move on and where to. The other
 * helpers evaluate condition expressions against a variable map and run named queries.
 */
package com.renletro.bpm.engine.activiti.util;

import com.renletro.bpm.bean.ActivityBean;
import com.renletro.bpm.bean.AssigneeSelectorViewBean;
import com.renletro.bpm.bean.DeploymentBean;
import com.renletro.bpm.bean.DrivenActivityInfo;
import com.renletro.bpm.bean.DrivenActivityUserInfo;
import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.ProcInstBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.bean.TransitionBean;
import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.core.IBpmEngine;
import com.renletro.bpm.core.IBpmEngineDriver;
import com.renletro.bpm.core.IBpmEngineQuerier;
import com.renletro.bpm.engine.activiti.core.ActivitiBaseEngine;
import com.renletro.bpm.engine.activiti.core.ActivitiEngine;
import com.renletro.bpm.engine.activiti.util.expression.ActivitiExpressionManager;
import com.renletro.bpm.engine.activiti.util.expression.ActivitiVariableScope;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.LoginUserSession;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.HistoricProcessInstanceEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.task.Task;

public class ActivitiHelper {

	/**
	 * One engine instance is shared by all static methods; every querier and driver used here is
	 * taken from it.
	 */
	protected static IBpmEngine bpmEngine = new ActivitiEngine();

	/**
	 * Copies ids, key, name, resource names and version field by field, and keeps the entity
	 * itself as the bean's bpm object.
	 */
	public static DeploymentBean converProcessDefinitionEntityToDeploymentBean(
			ProcessDefinitionEntity processDefinitionEntity) throws BpmException {

		DeploymentBean deploymentBean = new DeploymentBean();

		deploymentBean.setDeployId(processDefinitionEntity.getDeploymentId());
		deploymentBean.setProcDefId(processDefinitionEntity.getId());
		deploymentBean.setProcDefKey(processDefinitionEntity.getKey());
		deploymentBean.setProcDefName(processDefinitionEntity.getName());
		deploymentBean.setXmlName(processDefinitionEntity.getResourceName());
		deploymentBean.setDiagramName(processDefinitionEntity
				.getDiagramResourceName());
		deploymentBean.setProcDefVersion(processDefinitionEntity.getVersion());
		deploymentBean.setBpmObject(processDefinitionEntity);

		return deploymentBean;
	}

	public static ProcInstBean converHistoricProcessInstanceEntityToProcInstBean(
			HistoricProcessInstanceEntity procInst) throws BpmException {

		ProcInstBean procInstBean = new ProcInstBean();

		procInstBean.setProcInstId(procInst.getId());
		// Any occurrence of the instance id followed by a colon is removed from the business key.
		// For example, id 501 and key 501:ORD-7 give ORD-7, and a null key gives an empty string.
		procInstBean
				.setBusinessKey(procInst.getBusinessKey() == null ? ""
						: procInst.getBusinessKey().replace(
								procInst.getId() + ":", ""));
		procInstBean.setStartActivityId(procInst.getStartActivityId());
		procInstBean.setStartUserId(procInst.getStartUserId());

		return procInstBean;

	}

	public static TransitionBean converPvmTransitionToTransitionBean(
			PvmTransition transition) {

		TransitionBean transitionBean = new TransitionBean();

		transitionBean.setId(transition.getId());
		// Both the name property and conditionText are optional.
		if (transition.getProperty("name") != null) {
			transitionBean.setName(transition.getProperty("name")
					.toString());
		}
		if (transition.getProperty("conditionText") != null) {
			// For a flow into a non-gateway activity, ActivitiPostBpmnParseListener has already
			// rewritten this into the ${__AssigneeHelper...} form, so the modeled condition
			// appears only inside its fallback branch.
			transitionBean.setConditionExpression(transition.getProperty(
					"conditionText").toString());
		}
		transitionBean.setBpmObject(transition);

		return transitionBean;

	}

	/**
	 * Fills position and size from the diagram data, adds the completion condition saved under
	 * _bpm_original_complete_condition at parse time (null when that property was never set), and
	 * fetches form data through the querier.
	 */
	public static ActivityBean converActivityImplToActivity(
			ActivityImpl activityImpl) throws BpmException {

		IBpmEngineQuerier querier = bpmEngine.getQuerier();

		ActivityBean result = new ActivityBean();
		result.setId(activityImpl.getId());
		result.setName((String) activityImpl.getProperty("name"));
		// The type property is read with toString, so it must be present on the activity.
		result.setType(activityImpl.getProperty("type")
				.toString());
		result.setX(activityImpl.getX());
		result.setY(activityImpl.getY());
		result.setWidth(activityImpl.getWidth());
		result.setHeight(activityImpl.getHeight());
		result.setProcDefId(activityImpl.getProcessDefinition().getId());
		result.setBpmObject(activityImpl);
		result.setCompletionCondition((String) activityImpl
				.getProperty("_bpm_original_complete_condition"));

		result.setFormData(querier.getFormDataByActivityId(
				result.getProcDefId(), result.getId()));

		return result;
	}

	/**
	 * Same conversion, plus the transition through which the activity was reached; getDrivenInfo
	 * reads the fromTransition id and name from each next activity.
	 */
	public static ActivityBean converActivityImplToActivity(
			ActivityImpl activityImpl, TransitionBean transitionBean)
			throws BpmException {
		ActivityBean result = converActivityImplToActivity(activityImpl);
		result.setFromTransition(transitionBean);

		return result;
	}

	/**
	 * Copies the task's own fields first, because the three querier calls that follow take their
	 * ids from those fields to attach the deployment, process instance and current activity.
	 */
	public static TaskBean converTaskToTaskBean(Task activitiTask)
			throws BpmException {
		IBpmEngineQuerier querier = bpmEngine.getQuerier();

		TaskBean taskBean = new TaskBean();
		taskBean.setTaskId(activitiTask.getId());
		taskBean.setTaskName(activitiTask.getName());
		taskBean.setProcDefId(activitiTask.getProcessDefinitionId());
		taskBean.setProcInstId(activitiTask.getProcessInstanceId());
		taskBean.setExecutionId(activitiTask.getExecutionId());
		taskBean.setBpmObject(activitiTask);
		taskBean.setAssingee(activitiTask.getAssignee());

		taskBean.setCreateTime(activitiTask.getCreateTime());
		taskBean.setDueDate(activitiTask.getDueDate());
		taskBean.setDeploymentBean(querier.getDeploymentByProcDefId(taskBean
				.getProcDefId()));

		taskBean.setProcInstBean(querier.getProcInstByProcInstId(taskBean
				.getProcInstId()));

		ActivityBean activityBean = querier.getCurActivity(taskBean.getTaskId());
		taskBean.setCurActivity(activityBean);

		return taskBean;
	}

	/**
	 * The outcome is coded in drivenState: 3 when canComplete returns a message, 2 when canDrive
	 * returns one, and 1 when no next activity exists. Otherwise the state is not set here and the
	 * next activities are listed.
	 */
	public static DrivenInfoBean getDrivenInfo(String procDefId,
			String curActivityId, Map params) throws BpmException {

		DrivenInfoBean info = new DrivenInfoBean();
		IBpmEngineQuerier querier = bpmEngine.getQuerier();
		IBpmEngineDriver driver = bpmEngine.getDriver();

		BpmContext cxt = BpmContext.getContext();
		String msg = null;
		// Both checks run for the current login user's id, and a non-null message is stored and
		// stops further checks. When the context has no task, both checks are skipped and the
		// next-activity lookup runs directly.
		if (cxt.getTask() != null
				&& (msg = driver.canComplete(cxt.getTask(), String
						.valueOf(LoginUserSession.getLoginUserInfo().getId()))) != null) {
			info.setDrivenState(3);
			info.setDrivenMessage(msg);
		} else if (cxt.getTask() != null
				&& (msg = driver.canDrive(cxt.getTask(), String
						.valueOf(LoginUserSession.getLoginUserInfo().getId()))) != null) {
			info.setDrivenState(2);
			info.setDrivenMessage(msg);
		} else {

			List<ActivityBean> nextAcivities = querier.getNextActivities(
					procDefId, curActivityId, params);

			// A null list and an empty list both give state 1.
			if (nextAcivities == null || nextAcivities.size() == 0) {
				info.setDrivenState(1);
			} else {
				// One parameter map is reused for every activity; its ids entry is overwritten on
				// each pass before the query runs.
				Map tmpParam = new HashMap();

				for (ActivityBean nextActivity : nextAcivities) {
					DrivenActivityInfo act = new DrivenActivityInfo();
					act.setId(nextActivity.getId());
					act.setName(nextActivity.getName());
					act.setGroupId(nextActivity.getActivity_groupId());
					act.setGroupName(nextActivity.getActivity_groupName());
					// Each next activity is expected to carry its fromTransition, whose id and
					// name are copied.
					act.setFromTransitionId(nextActivity.getFromTransition()
							.getId());
					act.setFromTransitionName(nextActivity.getFromTransition()
							.getName());
					act.setCustomAssigneeAllowed(nextActivity
							.getAssignee_isNeedSelect());
					act.setRequired(nextActivity.getActivity_isRequired());
					act.setMaxAssigneeCount(nextActivity.getAssignee_maxSelect());
					act.setMinAssigneeCount(nextActivity.getAssignee_minSelect());
					act.setType(nextActivity.getType());
					// If the pre-set assignees of one activity cannot be loaded, the error is
					// logged and the activity is still added, just without pre-set assignees.
					try {
						Collection<String> preAssignees = querier
								.getPreSetAssignees(procDefId, act.getId(),
										params);
						tmpParam.put("ids", preAssignees);
						// The pre-set assignee ids feed the Q_GET_USER_INFOS query, which maps
						// each row to a DrivenActivityUserInfo.
						act.setPreSetAssignees((List<DrivenActivityUserInfo>) CommonQueryHelper
								.executeResQuery(
										"/com/renletro/bpm/activiti/Q_BPM_ACTIVITI.xml",
										"Q_GET_USER_INFOS",

										tmpParam, new BeanListHandler(
												DrivenActivityUserInfo.class)));
					} catch (Exception ex) {
						Log.error("获取环节 [" + act.getName() + "] 的预定义处理人员失败",
								ex);
					}
					info.addNextActivity(act);

				}

			}

		}

		return info;
	}

	/**
	 * Any activity whose type text contains Gateway counts as a branch, such as exclusiveGateway
	 * or parallelGateway; the match is case-sensitive.
	 */
	public static Boolean isActivityBranch(ActivityImpl activityImpl) {
		if (activityImpl.getProperty("type").toString()
				.indexOf("Gateway") > -1) {
			return true;
		} else {
			return false;
		}
	}

	public static Boolean checkExpression(String conditionExpression,
			Map<String, Object> variables) {
		// When StringUtil.isNull accepts the condition text, the method returns true without
		// evaluating anything.
		if (StringUtil.isNull(conditionExpression)) {
			return true;
		}
		try {
			// The shared engine configuration is put in Activiti's Context before the expression
			// is created and evaluated.
			Context.setProcessEngineConfiguration(ActivitiBaseEngine.configuration);

			ActivitiExpressionManager em = new ActivitiExpressionManager(
					variables);
		 	// The same variables map seeds the expression manager and serves as both arguments of
		 	// the scope.
		 	ActivitiVariableScope activitiVariableScope = new ActivitiVariableScope(variables,variables);
			Object result = em.createExpression(conditionExpression).getValue(
					activitiVariableScope);
			// Only a result whose string form equals true, ignoring case, counts as passing; any
			// exception is logged and gives false.
			return "true".equalsIgnoreCase(StringUtil.valueOf(result));
		} catch (Exception e) {
			Log.error("检查表达式发生错误", e);
		}
		return false;
	}

	/**
	 * Maps each row of Q_BPM_ASSIGNEE_SELECTOR_VIEW_LIST to a selector bean, column by column. On
	 * a DBException the stack trace is printed and null is returned instead of a list.
	 */
	public static List<AssigneeSelectorViewBean> getAssigneeSelectorViewList()
			throws BpmException {
		try {
			return CommonQueryHelper
					.executeResQuery(
							"/com/renletro/bpm/core/assignee/Q_BPM_ASSIGNEE.xml",
							"Q_BPM_ASSIGNEE_SELECTOR_VIEW_LIST",
							null,
							new ResultSetHandler<List<AssigneeSelectorViewBean>>() {

								@Override
								public List<AssigneeSelectorViewBean> handle(
										ResultSet rs) throws Exception {
									List<AssigneeSelectorViewBean> result = new ArrayList<AssigneeSelectorViewBean>();
									while (rs.next()) {
										AssigneeSelectorViewBean bean = new AssigneeSelectorViewBean();
										bean.setSelectorId(rs
												.getString("selectorId"));
										bean.setSelectorCode(rs
												.getString("selectorCode"));
										bean.setSelectorName(rs
												.getString("selectorName"));
										bean.setOrgShowType(rs
												.getString("orgShowType"));
										bean.setOrgListDS(rs
												.getString("orgListDS"));
										bean.setOrgTreeDS(rs
												.getString("orgTreeDS"));
										bean.setUserShowType(rs
												.getString("userShowType"));
										bean.setUserListDS(rs
												.getString("userListDS"));
										bean.setUserTreeDS(rs
												.getString("userTreeDS"));
										result.add(bean);
									}
									return result;
								}

							});

		} catch (DBException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs Q_GET_MUST_TASK for the task and user and casts the result to Long. It returns true for
	 * null or 0, and false for any other count and for any exception, including a failed cast.
	 */
	public static Boolean isMustTaskComplete(String taskId, String userId) {
		try {
			Long taskCount = (Long) CommonQueryHelper
					.executeResQuery(
							"/com/renletro/bpm/assignee/Q_ASSIGNEE.xml",
							"Q_GET_MUST_TASK",
							ParamHelper.create(new String[] { "task_id",
									"user_id" }, new Object[] { taskId, userId }));
			if (taskCount == null || taskCount == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Prints the userListDS of every selector view that getAssigneeSelectorViewList returns.
	 */
	public static void main(String[] args) throws Exception {

		List<AssigneeSelectorViewBean> beans = getAssigneeSelectorViewList();
		for (AssigneeSelectorViewBean bean : beans) {
			System.out.println(bean.getUserListDS());
		}

	}

}
