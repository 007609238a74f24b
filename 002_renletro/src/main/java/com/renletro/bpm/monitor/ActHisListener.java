/*
 * Activiti task listener that writes activity history to the BPM tables. The first notification in
 * a request inserts a BPM_HIS_ACT row for the task's activity and stores the row's new id as a
 * request attribute. If a task is being completed, that row is linked to the task's activity as
 * its parent. Every notification, including later ones in the same request, then links its task to
 * the stored id in bpm_his_act_task. As a result, several tasks created in one request share one
 * activity record.
 */
package com.renletro.bpm.monitor;

import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.engine.activiti.core.ActivitiEngineQuerier;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.StringHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/** <b>类说明：</b> 环节基本信息记录 */
public class ActHisListener implements TaskListener {

	/** 防止环节监听器在同一请求中多次记录环节 */
	static final String ACT_HIS_CREATE_ID = "com.renletro.bmp.act_his_id";

	/** 当前请求中记录的环节主键 */
	static final String ACT_HIS_INST_ID = "com.renletro.bmp.act_inst_id";

	/** 主控分发 */
	@Override
	public void notify(DelegateTask delegateTask) {
		// isFirstTask returns false only on its first call in a request, where it also sets the
		// flag, so the activity row is created once per request.
		if (!isFirstTask()) {
			try {
				// Clearing the id first means that if createActHis fails, createActToTaskHis finds
				// null and skips linking instead of reusing an older id.
				ApplicationManager.getRequest().setAttribute(ACT_HIS_INST_ID, null);
				createActHis(delegateTask);
			} catch (Exception e) {
				Log.error("处理环节历史记录出错", e);
			}
		}
		// Runs on every notification, attaching this task to whatever activity id the request
		// already holds.
		try {
			createActToTaskHis(delegateTask);
		} catch (DBException e) {
			Log.error("处理环节任务关系历史记录出错", e);
		}

	}

	/** 是否第一个任务节点 */
	private boolean isFirstTask() {
		Boolean value = (Boolean) ApplicationManager.getRequest().getAttribute(ACT_HIS_CREATE_ID);
		// If the flag is already set this returns true; otherwise it sets the flag and returns
		// false, so each call has a side effect.
		if (value != null && value == true) {
			return true;
		} else {
			ApplicationManager.getRequest().setAttribute(ACT_HIS_CREATE_ID, true);
			return false;
		}
	}

	/** 环节基本信息记录 */
	private void createActHis(DelegateTask delegateTask) throws DBException, BpmException {
		BpmContext bpmContext = BpmContext.getContext();

		// The activity's name and id are looked up in the process definition by the task
		// definition key.
		ActivityImpl curActivity = ((ActivitiEngineQuerier) bpmContext.getEngine().getQuerier())
				.getProcessDefinitionEntity(delegateTask.getProcessDefinitionId())
				.findActivity(delegateTask.getTaskDefinitionKey());
		String parentId = null;

		// The parent is the activity record that the completing task was linked to; without a
		// completing task it stays null.
		if (bpmContext.getCompletingTask() != null) {
			String parentIdSql = "select act_inst_id from bpm_his_act_task where task_id=?";
			parentId = QueryRunner.queryResultSet(parentIdSql,
					new Object[] { bpmContext.getCompletingTask().getTaskId() }, new StringHandler());
		}

		String insertActHisSql = "insert into BPM_HIS_ACT(ID,proc_def_id,pro_inst_id,act_name,act_id,parent_id) values (?,?,?,?,?,?)";
		String actInstId = StringUtil.generateGUID();
		QueryRunner.update(insertActHisSql, actInstId, delegateTask.getProcessDefinitionId(),
				delegateTask.getProcessInstanceId(), (String) curActivity.getProperty("name"), curActivity.getId(),
				parentId);
		// Stored so that createActToTaskHis, which notify calls next, can link the task.
		ApplicationManager.getRequest().setAttribute(ACT_HIS_INST_ID, actInstId);
	}

	/** 任务与环节关系记录 */
	private void createActToTaskHis(DelegateTask delegateTask) throws DBException {
		String actInstId = (String) ApplicationManager.getRequest().getAttribute(ACT_HIS_INST_ID);
		// Null when this request has created no activity row or when its creation failed.
		if (actInstId == null) {
			return;
		}
		String insertSql = "insert into bpm_his_act_task(act_inst_id,task_id) values(?,?)";
		QueryRunner.update(insertSql, actInstId, delegateTask.getId());
	}

}
