/*
 * Drives an Activiti process engine for the shared BPM driver contract: starting, deleting and
 * completing instances and tasks, claiming and delegating tasks, and checking whether a task may
 * be completed or driven onward. Routing choices from a DrivenInfoBean are staged in
 * AssigneeHelper just before the engine call and cleared right after, so engine-side logic running
 * inside that call can read them. Delegations are also written to a separate history table through
 * QueryRunner, and the check methods return null when an action is allowed or a message saying why
 * it is not.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.core.IBpmEngineDriver;
import com.renletro.bpm.core.assignee.AssigneeHelper;
import com.renletro.bpm.engine.activiti.util.ActivitiHelper;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.LoginUserSession;

import java.util.List;
import java.util.Map;

import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;

public class ActivitiEngineDriver extends ActivitiBaseEngine implements
		IBpmEngineDriver {

	@Override
	public String startProcessInstance(String procDefID, String businessKey,
			String userId, DrivenInfoBean drivenInfo,
			Map<String, Object> params) throws BpmException {
		// The selected next activities, assignees and copy receivers are staged before the engine
		// starts, so the engine-side logic that picks assignees during the start can see them.
		if (drivenInfo != null) {
			AssigneeHelper.setActivities(drivenInfo.getSelectedNextActivityIds());
			AssigneeHelper.setAssignees(drivenInfo.getSelectedAssignees());
			AssigneeHelper.setCopyReceivers(drivenInfo.getSelectedCopies());
		}
		ProcessInstance processInstance;
		try {
			// The engine can then record this user as the one who started the instance.
			identityService.setAuthenticatedUserId(userId);
			processInstance = runtimeService.startProcessInstanceById(procDefID, businessKey, params);
		} finally {
			// Runs in finally, so staged selections are cleared even when the start throws and
			// never carry over to a later call.
			AssigneeHelper.cleanCache();
		}
		return processInstance.getId();
	}

	@Override
	public void deleteProcessInstance(String procInstId, String reason, Map<String, Object> params) throws BpmException {
		runtimeService.deleteProcessInstance(procInstId, reason);
	}

	@Override
	public void claimTask(String taskId, String userId) throws BpmException {
		taskService.claim(taskId, userId);
	}

	@Override
	public void updateBusinessKey(String procInstId, String businessKey) throws BpmException {
		try {
			// Writes the key straight into the engine's historic process-instance table rather
			// than going through an engine service.
			String update_sql = "update act_hi_procinst procInst set procInst.business_key_ = ? where procInst.proc_inst_id_ = ?";
			QueryRunner.update(update_sql, businessKey, procInstId);
		} catch (DBException e) {
			e.printStackTrace();
			throw new BpmException("更新businesskey出错:\n" + e.getMessage());
		}	
	}

	@Override
	public void saveTaskData(String executionId, Map<String, Object> data) throws BpmException {
		runtimeService.setVariables(executionId, data);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void completeTask(String taskId, String userId, DrivenInfoBean drivenInfo, Map<String, ? extends Object> params) throws BpmException {
		if (drivenInfo != null) {
			AssigneeHelper.setActivities(drivenInfo.getSelectedNextActivityIds());
			AssigneeHelper.setAssignees(drivenInfo.getSelectedAssignees());
			AssigneeHelper.setCopyReceivers(drivenInfo.getSelectedCopies());
		}
		try {
			identityService.setAuthenticatedUserId(userId);
			// The unchecked cast lets a map of any value type pass to complete(), which needs
			// Map<String, Object>; the staging and clean-up follow the same pattern as
			// startProcessInstance.
			taskService.complete(taskId, (Map<String, Object>) params);
		} finally {
			AssigneeHelper.cleanCache();
		}
	}

	@Override
	public void delegateTask(String fromUser, String toUser, String reason,
			String... taskIds) throws BpmException {
		// A null array means every task currently assigned to fromUser is delegated to toUser,
		// each followed by one history row.
		if (taskIds == null) {
			List<Task> allTask = taskService.createTaskQuery().taskAssignee(fromUser).list();
			for (Task task : allTask) {
				taskService.delegateTask(task.getId(), toUser);
				delegateTaskHis(task, fromUser, toUser);
			}
		} else {
			for (String taskId : taskIds) {
				taskService.delegateTask(taskId, toUser);
				// The task is loaded after delegation so its id and process instance id can go
				// into the history row.
				Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
				delegateTaskHis(task, fromUser, toUser);
			}
		}
	}

	private void delegateTaskHis(Task task, String fromUser, String toUser) throws BpmException {
		String sql = "insert into BPM_TASK_DELEGATE_HIS(ID,DELEGATE_USER,FROM_USER,TO_USER,TASK_INST_ID,PROC_INST_ID,DELEGATE_TYPE) values(?,?,?,?,?,?,?)";
		try {
			// Both user ids pass through Integer.valueOf, so a non-numeric id throws; the generic
			// catch wraps that in a BpmException. The delegating user is the logged-in user, and
			// the type column is always 1 here.
			QueryRunner.update(sql, StringUtil.generateGUID(),
					LoginUserSession.getLoginUserInfo().getId(), Integer
							.valueOf(fromUser), Integer.valueOf(toUser), task
							.getId(), task.getProcessInstanceId(), Integer
							.valueOf(1));
		} catch (Exception e) {
			e.printStackTrace();
			throw new BpmException("委托历史记录出错:\n" + e.getMessage());
		}
	}

	@Override
	public String canComplete(TaskBean task, String userId) throws BpmException {
		try {
			// When the context event equals 5, no check applies and completion is allowed.
			if (BpmContext.getContext().getEvent().equals(5)) {
				return null;
			}
			// Only the main assignee is checked further; a missing main assignee, or a different
			// user, returns null at once.
			String mainAssignee = AssigneeHelper.getMainAssignee(task.getTaskId());
			if (StringUtil.isNull(mainAssignee)) {
				return null;
			}
			if (!mainAssignee.equals(userId)) {
				return null;
			}
			//判断主办人是否有其他的必办任务未完成
			if (!ActivitiHelper.isMustTaskComplete(task.getTaskId(), userId)) {
				return "尚有必办任务未完成";
			}
			// The activity's completion condition is evaluated against the execution's running
			// variables; a false result yields a message instead of null.
			return ActivitiHelper.checkExpression(task.getCurActivity().getCompletionCondition(), BpmContext.getContext().getEngine().getQuerier().getRunningVariablesByExecutionId(task.getExecutionId())) ? null : "未满足设置的条件";
		} catch (Exception ex) {
			throw new BpmException(ex);
		}
	}

	@Override
	public String canDrive(TaskBean task, String userId) throws BpmException {
		try {
			if (BpmContext.getContext().getEvent().equals(5)) {
				return null;
			}
			String mainAssignee = AssigneeHelper.getMainAssignee(task.getTaskId());
			// With a main assignee set, only that user may drive, and then only once their
			// required tasks are done and the completion condition holds.
			if (!StringUtil.isNull(mainAssignee)) {//本节点分配设置了主办人
				if (!mainAssignee.equals(userId)) {//当前操作人并不是主办人
					return "您不是主办人";
				} else {
					//判断主办人是否有其他的必办任务未完成
					if (!ActivitiHelper.isMustTaskComplete(task.getTaskId(), userId)) {
						return "尚有必办任务未完成";
					}
					//主办人也要满足完成条件设置
					return ActivitiHelper.checkExpression(task.getCurActivity().getCompletionCondition(), BpmContext.getContext().getEngine().getQuerier().getRunningVariablesByExecutionId(task.getExecutionId())) ? null : "未满足设置的条件";
				}
			} else {
				// Without a main assignee, unfinished required tasks block driving, a set
				// completion condition decides the outcome, and otherwise driving needs the
				// instance to have at most one open task.
				if (!ActivitiHelper.isMustTaskComplete(task.getTaskId(), userId)) {
					return "您不是主办人";
				} else if (!StringUtil.isNull(task.getCurActivity().getCompletionCondition())) {
					//判断条件是否满足
					return ActivitiHelper.checkExpression(task.getCurActivity().getCompletionCondition(), BpmContext.getContext().getEngine().getQuerier().getRunningVariablesByExecutionId(task.getExecutionId())) ? null : "未满足设置的条件";
				} else {
					return taskService.createTaskQuery().processInstanceId(task.getProcInstId()).count() <= 1 ? null : "还有任务未完成";
				}
			}
		} catch (Exception ex) {
			throw new BpmException(ex);
		}
	}
}
