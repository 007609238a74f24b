/*
 * Activiti task listener that records copies of tasks through the Q_TASK_COPY queries, taking the
 * create or the completion path according to the event given to its constructor. Both paths pass
 * record ids through request attributes named by a prefix plus the task definition key.
 * ExecutionCopyListener later reads the completion id when the flow leaves that task.
 */
package com.renletro.bpm.copy;

import com.renletro.bpm.core.assignee.AssigneeHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.LoginUserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;

public class TaskCopyListener implements TaskListener {

	static String TASK_CREATE_COPY_ID = "com.renletro.bmp.task_copy_id_";
	static String TASK_COMPLETE_COPY_ID = "com.renletro.bmp.task_copy_id_2_";

	private String event = TaskListener.EVENTNAME_CREATE;
	public TaskCopyListener(String event) {
		this.event = event;
	}

	@Override
	public synchronized void notify(DelegateTask task) {
		if (TaskListener.EVENTNAME_CREATE.equalsIgnoreCase(event)) {
			create(task);
		} else {
			complete(task);
		}
	}

	private void complete(DelegateTask task) {
		try {
			Map params = new HashMap();
			params.put("task_inst_id", task.getId());
			Integer count = (Integer) CommonQueryHelper.executeResQuery("/com/renletro/bpm/copy/Q_TASK_COPY.xml", "Q_COMPLETE_EXECUTION_COPY", params);
			// A count of zero or less stops here, so no id is cached for ExecutionCopyListener.
			if (count <= 0) {
				return;
			}
			String taskCopyId = (String) ApplicationManager.getRequest().getAttribute(TASK_COMPLETE_COPY_ID + task.getTaskDefinitionKey());
			// The id is queried only once per task key per request; later completions reuse the
			// cached attribute.
			if (StringUtil.isNull(taskCopyId)) {
				taskCopyId = (String) CommonQueryHelper.executeResQuery("/com/renletro/bpm/copy/Q_TASK_COPY.xml", "Q_GET_TASK_COPY_ID", params);
				ApplicationManager.getRequest().setAttribute(TASK_COMPLETE_COPY_ID + task.getTaskDefinitionKey(), taskCopyId);
			}
		} catch (Exception ex) {
			Log.error("处理抄送任务发生错误", ex);
		}
	}

	private void create(DelegateTask task) {
		List<String> copyReceivers = AssigneeHelper.getCopyReceivers(task.getTaskDefinitionKey());
		String taskCopyId = (String) ApplicationManager.getRequest().getAttribute(TASK_CREATE_COPY_ID + task.getTaskDefinitionKey());
		// Skip when there are no receivers and no record id stored earlier in this request for
		// this task.
		if ((copyReceivers == null || copyReceivers.size() == 0) && StringUtil.isNull(taskCopyId)) {
			return;
		}
		try {
			Map params = new HashMap();
			params.put("act_id", task.getTaskDefinitionKey());
			params.put("proc_inst_id", task.getProcessInstanceId());
			params.put("task_inst_id", task.getId());
			params.put("receiver_id", copyReceivers);
			if (!StringUtil.isNull(taskCopyId)) {
				params.put("task_copy_id", taskCopyId);
			} else {
				String busKey = task.getExecution().getProcessBusinessKey();
				if (!StringUtil.isNull(busKey)) {
					// Strips the "procInstId:" prefix that BpmCache puts on keys; for example,
					// instance 501 with key "501:ORD-7" gives "ORD-7".
					params.put("business_key", busKey.replaceFirst(task.getProcessInstanceId() + ":", ""));
				}
				params.put("from_user", LoginUserSession.getLoginUserInfo().getId());
			}
			CommonQueryHelper.executeResQuery("/com/renletro/bpm/copy/Q_TASK_COPY.xml", "Q_CREATE_TASK_COPY", params);
			// Receivers are cleared from AssigneeHelper after use. The task_copy_id value left in
			// params after the query is kept for later creates of this task.
			if (copyReceivers != null && copyReceivers.size() > 0) {
				AssigneeHelper.setCopyReceivers(null);
				ApplicationManager.getRequest().setAttribute(TASK_CREATE_COPY_ID + task.getTaskDefinitionKey(), params.get("task_copy_id"));
			}
		} catch (Exception ex) {
			Log.error("创建抄送记录失败", ex);
		}
	}

}
