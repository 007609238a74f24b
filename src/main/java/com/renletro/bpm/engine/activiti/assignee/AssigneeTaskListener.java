/*
 * Activiti task listener that records details about the user chosen for a task. It looks up the
 * task's activity among the next activities selected in the BpmContext's driven info. It then
 * finds the selected user whose id equals the task's assignee and writes that user's main and must
 * flags for the task through the Q_ADD_ASSIGNEE_INFO query.
 */
package com.renletro.bpm.engine.activiti.assignee;

import com.renletro.bpm.bean.DrivenActivityInfo;
import com.renletro.bpm.bean.DrivenActivityUserInfo;
import com.renletro.bpm.core.BpmContext;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;

public class AssigneeTaskListener implements TaskListener {
	public AssigneeTaskListener() {
	}

	@Override
	public void notify(DelegateTask task) {
		
		BpmContext cxt = BpmContext.getContext();
		// If any link is missing (no context, no driven info, no selected activities, no matching
		// activity or no matching user), the call ends without writing anything.
		if (cxt == null || cxt.getDrivenInfo() == null) {
			return;
		}
		List<DrivenActivityInfo> activities = cxt.getDrivenInfo()
				.getSelectedNextActivities();
		if (activities == null) {
			return;
		}
		List<DrivenActivityUserInfo>users=null;
		for (DrivenActivityInfo activity: activities) {
			// Matches the task definition key against the activity id, and the first match wins.
			if(task.getTaskDefinitionKey().equals(activity.getId())){
				users=activity.getSelectedAssignees();
				break;
			}
		}
		if(users==null){
			return;
		}
		DrivenActivityUserInfo user=null;
		for (DrivenActivityUserInfo userInfo:users) {
			// Requires the task to already have an assignee, because getAssignee() is called
			// directly. Only the selected user equal to that assignee is recorded.
			if(task.getAssignee().equals(userInfo.getId())){
				user=userInfo;
				break;
			}
		}
		if(user==null){
			return;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("task_id", task.getId());
		params.put("assignee", user.getId());
		// Both flags are written as 1 or 0 for the query.
		params.put("main_flag", user.getMainFlag() ? 1 : 0);
		params.put("must_flag", user.getMustFlag() ? 1 : 0);
		
		try {
			CommonQueryHelper
			.executeResQuery(
					"/com/renletro/bpm/assignee/Q_ASSIGNEE.xml",
					"Q_ADD_ASSIGNEE_INFO", 
					params);
		} catch (Exception e) {
			// A failed insert is logged and swallowed, so the exception does not propagate into
			// the engine's task event.
			Log.error("写入处理人员信息失败", e);
		}
	}
}
