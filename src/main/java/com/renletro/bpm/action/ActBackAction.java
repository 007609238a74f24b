/*
 * Rejects a task back to an earlier activity. actFallback loads the task, applies the inherited
 * permission check and fills the BpmContext, then asks ActBackHelper whether rollback is allowed.
 * If it is, it looks up the back activity with its assignees and copy recipients, turns them into
 * a DrivenInfoBean and completes the current task with it.
 */
package com.renletro.bpm.action;

import com.alibaba.fastjson.JSON;
import com.renletro.bpm.back.ActBackHelper;
import com.renletro.bpm.bean.ActivityBean;
import com.renletro.bpm.bean.DrivenActivityUserInfo;
import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.core.BpmContext;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

import java.util.List;

/**
 * 回退方法
 * 
 * @ClassName: ActBackAction
 * 
 */
public class ActBackAction extends BpmAction {

	/**
	 * Three outcomes: the permission code with an empty body, a success header with a
	 * DrivenInfoBean holding the refusal message and state 3, or success with an empty body after
	 * completion.
	 */
	public JsonObject actFallback() throws Exception {
		String userId = LoginUserSession.getLoginUserInfo().getId().toString();
		String taskId = request.getParameter("taskId");

		// 获取task信息
		TaskBean task = bpmEngine.getQuerier().getTaskBeanById(taskId);

		// 验证Task权限
		int perResult = checkTaskPermission(task);
		if (perResult != 0) {
			return new JsonObject(new Header(perResult, ""), "");
		}
		BpmContext cxt = setupContext(task);
		cxt.setCompletingTask(task);
		cxt.setCompletingActivity(task.getCurActivity());
		// Event code 5 is set together with the completing task and activity, before the driver
		// runs.
		cxt.setEvent(5);
		DrivenInfoBean drivenInfo = null;
		String msg = null;

		// 判断是否可以驳回
		if ((msg = ActBackHelper.canDriver(task, userId)) != null) {
			drivenInfo = new DrivenInfoBean();
			drivenInfo.setDrivenMessage(msg);
			drivenInfo.setDrivenState(3);
			return new JsonObject(new Header(0, "sucess"), drivenInfo);
		}

		// 获取回退节点对象
		ActivityBean fallBackAct = bpmEngine.getQuerier().getBackActivity(task.getCurActivity(), task.getProcInstId());

		// 获取回退节点的处理人
		List<DrivenActivityUserInfo> driverActivityUserInfoList = bpmEngine.getQuerier().getTaskUserInfo(fallBackAct,
				task.getProcInstId());

		// 获取回退节点的抄送人
		List<DrivenActivityUserInfo> copyActivityUserInfoList = bpmEngine.getQuerier().getCopyUserInfo(fallBackAct,
				task.getProcInstId());

		// 完成Task
		String driverInfoStr = "{\"selectedNextActivities\": [{";
		driverInfoStr += "\"id\":\"" + fallBackAct.getId() + "\",";
		driverInfoStr += "\"name\": \"" + fallBackAct.getName() + "\",";

		// 设置人信息
		if (driverActivityUserInfoList.size() > 0) {
			int pointer = 0;
			driverInfoStr += "\"selectedAssignees\": [";
			for (DrivenActivityUserInfo drivenActivityUserInfo : driverActivityUserInfoList) {
				// pointer counts emitted entries so a comma precedes every entry but the first.
				if (pointer > 0)
					driverInfoStr += ",";
				driverInfoStr += "{";
				driverInfoStr += "\"id\": \"" + drivenActivityUserInfo.getId() + "\",";
				driverInfoStr += "\"name\": \"" + drivenActivityUserInfo.getName() + "\",";
				driverInfoStr += "\"mainFlag\": \"" + drivenActivityUserInfo.getMainFlag() + "\",";
				driverInfoStr += "\"mustFlag\": \"" + drivenActivityUserInfo.getMustFlag() + "\"";
				driverInfoStr += "}";
				pointer++;
			}
			driverInfoStr += "],";
		}

		// 抄送人信息
		if (copyActivityUserInfoList.size() > 0) {
			int pointer = 0;
			driverInfoStr += "\"selectedCopies\": [";
			for (DrivenActivityUserInfo copyUserInfo : copyActivityUserInfoList) {
				if (pointer > 0)
					driverInfoStr += ",";
				driverInfoStr += "{";
				driverInfoStr += "\"id\": \"" + copyUserInfo.getId() + "\",";
				driverInfoStr += "\"name\": \"" + copyUserInfo.getName() + "\"";
				driverInfoStr += "}";
				pointer++;
			}
			driverInfoStr += "],";
		}

		driverInfoStr += "}]}";

		drivenInfo = JSON.parseObject(driverInfoStr, DrivenInfoBean.class);

		cxt.setDrivenInfo(drivenInfo);
		bpmEngine.getDriver().completeTask(taskId, userId, drivenInfo, request.getParameterMap());

		return new JsonObject(new Header(0, "sucess"), "");
	}

}
