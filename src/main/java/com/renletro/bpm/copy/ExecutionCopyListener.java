/*
 * Marks a user task's copy record as complete when the flow leaves that task. It reads the record
 * id that TaskCopyListener.complete stored in the request under TASK_COMPLETE_COPY_ID plus the
 * task key. In Activiti that key equals the source activity id. It then runs Q_COMPLETE_COPY with
 * that id.
 */
package com.renletro.bpm.copy;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;

public class ExecutionCopyListener implements ExecutionListener {

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (!(execution instanceof ExecutionEntity)) {
			return;
		}
		ExecutionEntity ee =(ExecutionEntity)execution;
		TransitionImpl trans = ee.getTransition();
		ActivityImpl act = trans.getSource();
		if (!"userTask".equalsIgnoreCase(StringUtil.valueOf(act.getProperty("type")))) {
			return;
		}
		// If no id was stored earlier in this request for this activity, there is no record to
		// update.
		String taskCopyId = (String) ApplicationManager.getRequest().getAttribute(TaskCopyListener.TASK_COMPLETE_COPY_ID + act.getId());
		if (StringUtil.isNull(taskCopyId)) {
			return;
		}
		try {
			Map params = new HashMap();
			params.put("id", taskCopyId);
			CommonQueryHelper.executeResQuery("/com/renletro/bpm/copy/Q_TASK_COPY.xml", "Q_COMPLETE_COPY", params);
		} catch (Exception ex) {
			// A failed update is only logged, so the transition still goes ahead.
			Log.error("更新抄送的状态失败", ex);
		}
	}

}
