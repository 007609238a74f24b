/*
 * Decides whether the current login user may complete the task stored as completingTask in the
 * request's BpmContext, by asking the engine driver's canDrive.
 */
package com.renletro.bpm.core;

import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.exception.BpmException;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.LoginUserSession;

import java.util.HashMap;

/**
 * 判断环节是否可以完成的检查器
 */
public class BpmTaskCompleteChecker {

	/**
	 * 是否可以完成环节
	 */
	public Boolean isCanComplete() {
		new HashMap();
		BpmContext cxt = BpmContext.getContext();
		if (cxt == null) {
			Log.warn("没有找到BpmContext对象，不能检查环节是否可以完成");
			return false;
		}
		TaskBean task = cxt.getCompletingTask();
		if (task == null) {
			Log.warn("没有找到当前要完成的Task信息，无法检查环节是否可以完成");
			return false;
		}
		try {
			String msg = BpmContext.getContext().getEngine().getDriver().canDrive(task, String.valueOf(LoginUserSession.getLoginUserInfo().getId()));
			// canDrive returns null to allow completion. A returned message, a missing task or a
			// BpmException all give false.
			if (msg == null) {
				return true;
			} else {
				return false;
			}
		} catch (BpmException ex) {
			Log.error("检查是否可以完成任务失败", ex);
			return false;
		}
	}
}
