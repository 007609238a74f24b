/*
 * Drives the Activiti engine for the BPM layer. It starts and deletes process instances, claims,
 * completes and delegates tasks, and checks whether a task may be completed or driven onward.
 * Start and complete push the user's chosen next activities, assignees and copy receivers into
 * AssigneeHelper before the engine call, then clear them in a finally block, so only expressions
 * evaluated during that call see them. Delegation runs each task in its own database transaction.
 * canComplete and canDrive return null when the step is allowed, otherwise a message saying why
 * not.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.core.IBpmEngineDriver;
import com.renletro.bpm.core.assignee.AssigneeHelper;
import com.renletro.bpm.engine.activiti.util.ActivitiHelper;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.LoginUserSession;

import java.util.List;
import java.util.Map;

import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;

/**
 * Activiti流程引擎驱动类
 * 注意该类是没有状态的
 * 待办事项领取、流程启动、待办事项委托
 */
public class ActivitiEngineDriver extends ActivitiBaseEngine implements IBpmEngineDriver {
    
    /**
     * {@inheritDoc}
     */
    public String startProcessInstance(String procDefID,String businessKey,
                         String userId, DrivenInfoBean drivenInfo,Map<String, Object> params) throws BpmException{
        // A null drivenInfo skips the push, so the engine call runs with no user selections in
        // AssigneeHelper.
        if(drivenInfo != null){
            AssigneeHelper.setActivities(drivenInfo.getSelectedNextActivityIds());
            AssigneeHelper.setAssignees(drivenInfo.getSelectedAssignees());
            AssigneeHelper.setCopyReceivers(drivenInfo.getSelectedCopies());
        }
        ProcessInstance procIns;
        try {
            // Activiti keeps the authenticated user per thread and records it as the starter of
            // the new instance.
            identityService.setAuthenticatedUserId(userId);
            procIns = this.runtimeService.startProcessInstanceById(procDefID,businessKey, params);
        } finally {
            // Cleared in finally so the selections do not carry over into a later engine call,
            // even when the start throws.
            AssigneeHelper.cleanCache();
        }
        return procIns.getId();
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteProcessInstance(String procInstId,String reason, Map<String, Object> params) throws BpmException {
        // Only the id and reason reach the engine; params is not used here.
        this.runtimeService.deleteProcessInstance(procInstId,reason);
    }

    /**
     * {@inheritDoc}
     */
    public void claimTask(String taskId, String userId) throws BpmException {
        this.taskService.claim(taskId, userId);
    }

    /**
     * {@inheritDoc}
     */
    public void updateBusinessKey(String procInstId ,String businessKey) throws BpmException{
    	// Writes straight to the history table act_hi_procinst. A DBException is printed and
    	// rethrown as a BpmException carrying its message.
    	try {
    		String update_sql = "update act_hi_procinst procInst set procInst.business_key_ = ? where procInst.proc_inst_id_ = ?";
			QueryRunner.update(update_sql, businessKey,procInstId);
		} catch (DBException e) {
			e.printStackTrace();
			throw new BpmException("更新businesskey出错:\n"+e.getMessage());
		}
    }
    
	@Override
	public void saveTaskData(String executionId, Map<String, Object> data)
			throws BpmException {
		// Variables are set on the execution, not as task-local variables, so other tasks of the
		// same execution see them.
		this.runtimeService.setVariables(executionId, data);
	}

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public void completeTask(String taskId, String userId, DrivenInfoBean drivenInfo,Map<String, ? extends Object> params)  throws BpmException{
        // Same push-call-clear sequence as startProcessInstance, so completion routing can read
        // the user's selections.
        if(drivenInfo != null){
            AssigneeHelper.setActivities(drivenInfo.getSelectedNextActivityIds());
            AssigneeHelper.setAssignees(drivenInfo.getSelectedAssignees());
            AssigneeHelper.setCopyReceivers(drivenInfo.getSelectedCopies());
        }
        try {
            identityService.setAuthenticatedUserId(userId);
            this.taskService.complete(taskId, (Map<String, Object>) params);
        } finally {
            AssigneeHelper.cleanCache();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void delegateTask(String fromUser, String toUser,String reason, String...tasks)  throws BpmException{
        // Only a true null selects every task assigned to fromUser. A varargs call with no task
        // ids passes an empty array, so nothing is delegated.
        if(tasks == null){
            List<Task> allTask = (List<Task>)this.taskService.createTaskQuery().taskAssignee(fromUser).list();
            for(Task task:allTask){
                delegateTaskAndLog(task,fromUser,toUser);
            }
        }else{
            for(String taskId:tasks){
                // An unknown id gives a null task. It then fails inside delegateTaskAndLog and
                // comes back as a BpmException. Tasks handled before it stay delegated, because
                // each one commits on its own.
                Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
                delegateTaskAndLog(task,fromUser,toUser);
            }
        }
    }
    
    /**
     * Each task gets its own transaction. Any exception, including a non-numeric user id in
     * Integer.valueOf, rolls back and is rethrown as a BpmException.
     */
    private void delegateTaskAndLog(Task task,String fromUser,String toUser) throws BpmException{
        try{
        	DBManager.beginTransaction();
        	//检查目标人员是否已经拥有当前环节的任务
        	List<TaskBean> beans = (List<TaskBean>)CommonQueryHelper.executeResQuery("/com/renletro/bpm/activiti/Q_BPM_ACTIVITI.xml", "Q_GET_TASK_INST", ParamHelper.create(new String[]{"task_id","assignee"}, new Object[]{task.getId(),toUser}), new BeanListHandler(TaskBean.class));
        	if(beans!=null &&beans.size()>0){
        		Log.info("由于委托目标人员已经拥有当前环节的任务实例，因此无需进行委托，删除当前任务");
        		// If toUser already holds an instance of this task, a second copy would be a
        		// duplicate, so the current task is deleted instead of delegated.
        		taskService.deleteTask(task.getId(), false);
        	}else{
	            taskService.delegateTask(task.getId(), toUser);
	            String sql = "insert into BPM_TASK_DELEGATE_HIS(ID,DELEGATE_USER,FROM_USER,TO_USER,TASK_INST_ID,PROC_INST_ID,DELEGATE_TYPE) values(?,?,?,?,?,?,?)";
	            // The history row records the logged-in user as the delegating user. Delegation
	            // type is 1, and both user ids are stored as integers.
	            QueryRunner.update(sql, StringUtil.generateGUID(),LoginUserSession.getLoginUserInfo().getId(),Integer.valueOf(fromUser),Integer.valueOf(toUser),task.getId(),task.getProcessInstanceId(),Integer.valueOf(1));
        	}
        	// Runs on both branches, so assignee info is moved from fromUser to toUser whether the
        	// task was delegated or deleted.
        	CommonQueryHelper.executeResQuery("/com/renletro/bpm/assignee/Q_ASSIGNEE.xml", "Q_EDIT_ASSIGNEE_INFO", ParamHelper.create(new String[]{"task_id","assign_from","assign_to"}, new Object[]{task.getId(),fromUser,toUser}));
        	DBManager.commitTransaction();
        }catch(Exception e){
            try {
				// A failed rollback is only logged, so the caller still gets the original error.
				DBManager.rollBackTransaction();
			} catch (Exception e1) {
				Log.error("回滚事务失败", e1);
			}
            e.printStackTrace();
            throw new BpmException("委托历史记录出错:\n"+e.getMessage());
        }
    }
    
	/**
	 * 检查当前环节是否满足完成必要条件
	 * @param task
	 * @return
	 * @throws BpmException
	 */
	public String canComplete(TaskBean task, String userId) throws BpmException {
		try {
			// When the context event equals 5, every check is skipped.
			if (BpmContext.getContext().getEvent()
					.equals(5)) {
				return null;
			}
			String mainAssignee = (String) AssigneeHelper.getMainAssignee(task
					.getTaskId());

			// Without a main assignee, or when the user is not the main assignee (the final else),
			// completion is allowed. Only the main assignee is held to required tasks and the
			// completion condition.
			if (StringUtil.isNull(mainAssignee)) {
				return null;
			} else if (mainAssignee.equals(userId)) {
				// 检查必要条件
				if (ActivitiHelper.isMustTaskComplete(task.getTaskId(), userId)) {
					// The activity's completion condition is evaluated against the execution's
					// running variables. A null result would fail on booleanValue and surface as a
					// BpmException.
					Boolean expressionObj = ActivitiHelper
							.checkExpression(task.getCurActivity()
									.getCompletionCondition(),
									BpmContext
											.getContext()
											.getEngine()
											.getQuerier()
											.getRunningVariablesByExecutionId(
													task.getExecutionId()));
					return expressionObj.booleanValue() ? null
							: "未满足设置的条件";
				} else {
					return "尚有必办任务未完成";
				}
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new BpmException(ex);
		}
	}
	
	/**
	 * Unlike canComplete, a user who is not the main assignee is refused here with a message
	 * rather than allowed.
	 */
	public String canDrive(TaskBean task, String userId) throws BpmException {
    	try {
    		if (BpmContext.getContext().getEvent().equals(5)) {
    			return null;
    		}
        	//主办人判断，如果不是主办人员，返回提示信息
        	String mainAssignee = (String)AssigneeHelper.getMainAssignee(task.getTaskId());
        	if(!StringUtil.isNull(mainAssignee)){
				if (!mainAssignee.equals(userId)) {
					return "您不是主办人";
				} else {
					boolean hasMustTask = ActivitiHelper.isMustTaskComplete(task.getTaskId(), userId);
					if(!hasMustTask){
						return "尚有必办任务未完成";
					}
					if (!ActivitiHelper
							.checkExpression(task.getCurActivity()
									.getCompletionCondition(), BpmContext
									.getContext()
									.getEngine()
									.getQuerier()
									.getRunningVariablesByExecutionId(
											task.getExecutionId()))) {
						return "未满足设置的条件";
					}
					return null;
				}
        	}else{
        		// With no main assignee, unfinished required tasks are reported with the
        		// not-main-assignee message.
        		boolean hasMustTask = ActivitiHelper.isMustTaskComplete(task.getTaskId(), userId);
        		if(!hasMustTask){
        			return "您不是主办人";
        		}
        		// 有完成条件时按条件判断，否则检查流程实例下是否还有其他任务
        		if(!StringUtil.isNull(task.getCurActivity().getCompletionCondition()))
					if (!(Boolean)ActivitiHelper
							.checkExpression(task.getCurActivity().getCompletionCondition(), BpmContext.getContext().getEngine().getQuerier().getRunningVariablesByExecutionId(task.getExecutionId()))) {
        				return "未满足设置的条件";
        			}else
						return null;
        		else if(this.taskService.createTaskQuery().processInstanceId(task.getProcInstId()).count() > 1) {
        			// Without a completion condition, any other open task in the instance blocks
        			// driving. With two open tasks the count is 2, which is over 1, so the message
        			// is returned.
        			return "还有任务未完成";
        		}else{
        			return null;
        		}
        	}
    	} catch (Exception ex) {
    		throw new BpmException(ex);
    	}
	}
    
}
