/*
 * Serves the workflow request endpoints: deploying and removing definitions, starting and deleting
 * instances, reading tasks and driven info, saving task data, completing tasks and streaming
 * process resources. Task-bound calls load the task through the engine querier and gate on
 * checkTaskPermission. They then fill the context from BpmContext.getContext() via setupContext
 * with the task, an event code and driven info, ahead of the driver call. Results return as a
 * JsonObject whose Header code is 0 on success or a permission code otherwise.
 */
package com.renletro.bpm.action;

import com.alibaba.fastjson.JSON;
import com.renletro.bpm.bean.ActivityBean;
import com.renletro.bpm.bean.AssigneeSelectorViewBean;
import com.renletro.bpm.bean.BpmDataBean;
import com.renletro.bpm.bean.DeploymentBean;
import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.core.BpmCache;
import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.core.assignee.AssigneeHelper;
import com.renletro.bpm.engine.activiti.util.ActivitiHelper;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.jsonpath.JsonPath;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.service.upload.uploadHelper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bpm 基本功能 action
 * 
 */
public class BpmAction extends BaseBpmAction {

	private static final long serialVersionUID = 1L;

	/**
	 * 部署流程
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject deployedProcess() throws Exception {
		try {
			// 开始上传文件
			List<Long> fileIndex;
			// The upload is stored under the bpm category, and only the first returned index is
			// used to locate the file handed to the deployer.
			fileIndex = uploadHelper.uploadFile(file, fileName, notes, "bpm", -1L);
			File deploymentFile = new File(uploadHelper.getFilePath(fileIndex.get(0)));
			DeploymentBean deploymentBean = new DeploymentBean();
			deploymentBean.setDeployName(request.getParameter("deployName"));
			deploymentBean.setDeployFile(deploymentFile);
			bpmEngine.getDeployer().deployProcess(deploymentBean);
		} catch (Exception e) {
			// The stack trace is printed and the exception rethrown, so the caller still sees the
			// failure.
			e.printStackTrace();
			throw e;
		}
		return new JsonObject(new Header(0, "success"), "");
	}

	/**
	 * 取消部署流程
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject unDeployProcess() throws Exception {
		DeploymentBean deploymentBean = new DeploymentBean();
		deploymentBean.setDeployId(request.getParameter("deployId"));
		bpmEngine.getDeployer().unDeployProcess(deploymentBean, null, true);
		return new JsonObject(new Header(0, "success"), "");
	}

	/**
	 * 删除流程实例
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject delProcInst() throws Exception {

		String userName =  LoginUserSession.getLoginUserInfo().getName();
		
		String procInstId = request.getParameter("procInstId");
		String reason =  request.getParameter("reason");
		// The deleting user's name is appended to the reason, e.g. reason "dup" from user admin
		// becomes "dup\n--由{admin}执行删除实例操作"; a missing reason parameter yields the text "null" in
		// front.
		reason = reason+"\n--由{"+userName+"}执行删除实例操作";
		bpmEngine.getDriver().deleteProcessInstance(procInstId, reason,null);
		return new JsonObject(new Header(0, "success"), "删除成功");
	}

	/**
	 * 启动流程
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject startProcess() throws Exception {
		String userId = LoginUserSession.getLoginUserInfo().getId().toString();
		String procDefId = request.getParameter("procDefId");
		DrivenInfoBean drivenInfo;
		// The parsed drivenInfo is placed in the context before startProcessInstance runs, and the
		// same object is passed to the driver.
		drivenInfo = JSON.parseObject(request.getParameter("drivenInfo"), DrivenInfoBean.class);
		BpmContext.getContext().setDrivenInfo(drivenInfo);

		String procInstId = bpmEngine.getDriver().startProcessInstance(procDefId,
				request.getParameter("businessKey"), userId, drivenInfo, data);

		List<TaskBean> tasks = bpmEngine.getQuerier().getTasksByProcInstId(procInstId);

		// Returns the first new task whose assignee equals the starting user's id, ignoring case;
		// if none matches, the body is null.
		for (TaskBean t : tasks) {
			if (t.getAssingee().equalsIgnoreCase(userId)) {
				return new JsonObject(new Header(0, ""), t);
			}
		}
		return new JsonObject(new Header(0, "success"), null);
	}

	/**
	 * 获取taskBean信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject getTaskBeanData() throws Exception {
		String userId = LoginUserSession.getLoginUserInfo().getId().toString();
		String taskId = request.getParameter("taskId");
		try {
			taskBean = bpmEngine.getQuerier().getTaskBeanById(taskId);
			// Fallback is allowed when the task has no main assignee or when the current user is
			// that main assignee; any other user gets canFallBack false.
			String mainAssignee = AssigneeHelper.getMainAssignee(taskId);
			if (mainAssignee != null) {
				if (mainAssignee.equals(userId))
					taskBean.setCanFallBack(true);
				else
					taskBean.setCanFallBack(false);
			} else {
				taskBean.setCanFallBack(true);
			}
		} catch (Exception nse) {
			taskBean = null;
		}
		return new JsonObject(new Header(checkTaskPermission(taskBean), "success"), taskBean);
	}

	/**
	 * 获取taskBean信息 同时获取驱动信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject getTaskBeanDataForDriven() throws Exception {
		String taskId = request.getParameter("taskId");
		DrivenInfoBean drivenInfoBean = null;
		try {
			taskBean = bpmEngine.getQuerier().getTaskBeanById(taskId);
			BpmContext cxt = setupContext(taskBean);
			cxt.setCompletingTask(taskBean);
			cxt.setCompletingActivity(taskBean.getCurActivity());
			// Event code 4 is set before getDrivenInfo, which receives the request parameters
			// converted by ParamHelper.
			cxt.setEvent(4);
			drivenInfoBean = bpmEngine.getQuerier().getDrivenInfo(taskId, taskBean.getProcDefId(),
					taskBean.getCurActivity().getId(), ParamHelper.convert(request.getParameterMap()));
		} catch (Exception nse) {
			taskBean = null;
		}

		Map result = new HashMap();
		result.put("taskBean", taskBean);
		result.put("drivenInfoBean", drivenInfoBean);
		return new JsonObject(new Header(0, "success"), result);
	}

	/**
	 * 获取启动流程所用驱动信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject getDrivenInfoForLaunch() throws Exception {
		String procDefId = request.getParameter("procDefId");

		DrivenInfoBean drivenInfo = null;
		try {
			// The cast selects the TaskBean overload; with null no task data is copied, so only
			// event 4 is set on the context.
			BpmContext cxt = setupContext((TaskBean) null);
			cxt.setEvent(4);
			drivenInfo = bpmEngine.getQuerier().getDrivenInfo(procDefId, ParamHelper.convert(request.getParameterMap()));
		} catch (Exception e) {
			throw e;
		}

		Map result = new HashMap();
		result.put("taskBean", null);
		result.put("drivenInfoBean", drivenInfo);
		return new JsonObject(new Header(0, "success"), result);
	}

	/**
	 * 保存任务数据
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject saveTaskData() throws Exception {
		BpmDataBean bpmDataBean = JSON.parseObject(request.getParameter("businessJsonData"),
				BpmDataBean.class);

		// The posted TaskBean supplies only the id; permission is checked against the task the
		// querier returns.
		TaskBean task = bpmEngine.getQuerier().getTaskBeanById(bpmDataBean.getTaskBean().getTaskId());

		// Task权限校验
		int perResult = checkTaskPermission(task);
		if (perResult != 0) {
			return new JsonObject(new Header(perResult, ""), "");
		}

		BpmContext cxt = setupContext(task);
		cxt.setEvent(1);

		// Business variables are saved under the execution id from the posted data.
		bpmEngine.getDriver().saveTaskData(bpmDataBean.getTaskBean().getExecutionId(),
				bpmDataBean.getBusinessVariables());
		String busKey = bpmDataBean.getBusinessKey();
		// When no business key was posted, one is taken from BpmCache for this process instance;
		// the key is written only when either source gives a non-empty value.
		if (StringUtil.isNull(busKey)) {
			busKey = BpmCache.popBusinessKey(bpmDataBean.getTaskBean().getProcInstId());
		}
		if (!StringUtil.isNull(busKey)) {
			bpmEngine.getDriver().updateBusinessKey(bpmDataBean.getTaskBean().getProcInstId(), busKey);
		}
		return new JsonObject(new Header(0, "success"), bpmDataBean);
	}

	/**
	 * 完成任务
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject completeTask() throws Exception {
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
		cxt.setEvent(2);

		DrivenInfoBean drivenInfo;
		// Here the next activities and assignees come straight from the client's drivenInfo JSON,
		// unlike the rollback action, which builds them on the server.
		drivenInfo = JSON.parseObject(request.getParameter("drivenInfo"), DrivenInfoBean.class);

		cxt.setDrivenInfo(drivenInfo);
		bpmEngine.getDriver().completeTask(taskId, userId, drivenInfo, request.getParameterMap());

		return new JsonObject(new Header(0, "sucess"), "");
	}

	/**
	 * 按key获取部署流程
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject getProcDefByKey() throws Exception {

		DeploymentBean deploy = bpmEngine.getQuerier().getDeploymentByKey(request.getParameter("procDefKey"),
				StringUtil.getInt(request.getParameter("procVersion")));
		return new JsonObject(new Header(0, "success"), deploy);
	}

	/**
	 * 下载流程资源
	 * 
	 * @throws Exception
	 */
	public void getProcessResource() throws Exception {
		DeploymentBean deploymentBean = new DeploymentBean();
		deploymentBean.setDeployId(request.getParameter("deployId"));
		deploymentBean.setResourceName(request.getParameter("resourceName"));
		InputStream inputStream = bpmEngine.getQuerier().getDeployedProcessResource(deploymentBean);
		try {
			// Copies the resource to the response in 1024-byte chunks until read returns -1; the
			// finally block closes the input stream even when a write throws.
			byte b[] = new byte[1024];
			int len = -1;
			while ((len = inputStream.read(b, 0, 1024)) != -1) {
				response.getOutputStream().write(b, 0, len);
			}
		} finally {
			inputStream.close();
		}
	}

	/**
	 * 获取当前活动节点
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject getCurActivityTraceResource() throws Exception {
		response.setContentType("text/html;charset=UTF-8");
		// 按taskId获取当前活动节点
		ActivityBean activity = bpmEngine.getQuerier().getCurActivity(request.getParameter("taskId"));

		// Builds an absolutely positioned red-bordered box over the activity, with left and top
		// shifted by 1 and width and height reduced by 2: x=100, y=50, w=120, h=60 gives left
		// 99px, top 49px, width 118px, height 58px.
		String resource = "<div style='position:absolute; border:2px solid red;left:" + (activity.getX() - 1)
				+ "px;top:" + (activity.getY() - 1) + "px;width:" + (activity.getWidth() - 2) + "px;height:"
				+ (activity.getHeight() - 2) + "px;' title='" + activity.getName() + "'></div>";

		return new JsonObject(new Header(0, "success"), resource);
	}

	/**
	 * 取得下一步节点选择范围
	 * 
	 * @return
	 * @throws Exception
	 */
	public JsonObject getAssigneeSelectorViewList() throws Exception {

		List<AssigneeSelectorViewBean> beans = ActivitiHelper.getAssigneeSelectorViewList();

		return new JsonObject(new Header(0, "success"), beans);
	}

	/**
	 * 校验Task权限
	 * 
	 * @param task
	 * @return 0 有权限，2001 任务不存在，2002 非当前处理人
	 */
	protected int checkTaskPermission(TaskBean task) {
		LoginUser user = LoginUserSession.getLoginUserInfo();
		if (task == null) {
			return 2001;
		}
		// The assignee string is converted with StringUtil.getLong and compared as a long with the
		// user's id, so an assignee "42" matches user id 42.
		if (user.getId().longValue() != StringUtil.getLong(task.getAssingee()).longValue()) {
			return 2002;
		}
		return 0;
	}

	/**
	 * 初始化bpmcontext
	 * 
	 * @param taskId
	 * @throws BpmException
	 */
	private BpmContext setupContext(String taskId) throws BpmException {
		// Loads the task by id and delegates to the TaskBean overload.
		TaskBean task = bpmEngine.getQuerier().getTaskBeanById(taskId);

		return setupContext(task);
	}

	protected BpmContext setupContext(TaskBean task) {
		// When task is non-null, the context receives the task, its current activity and its
		// process instance; otherwise it is returned unchanged.
		BpmContext cxt = BpmContext.getContext();
		if (task != null) {
			cxt.setTask(task);
			cxt.setActivity(task.getCurActivity());
			cxt.setProcInst(task.getProcInstBean());
		}
		return cxt;
	}

	public static void main(String[] args) throws Exception {
		// Maps each activityId read with JsonPath to the list read at $[i].assignees.id for the
		// same index i, then prints both.
		String json = "  [  {      'activityId':'Activity_A',      'assignees':[{'id':'1','name':'a'},{'id':'2','name':'b'}]  }]";
		List<String> nextActivities = (List<String>) JsonPath.read(json, "$[*].activityId");

		Map<String, List<String>> nextAssignees = new HashMap<String, List<String>>();

		for (int i = 0; i < nextActivities.size(); i++) {
			List<String> assignees = (List<String>) JsonPath.read(json, "$[" + i + "].assignees.id");
			nextAssignees.put(nextActivities.get(i), assignees);
		}

		System.out.println(nextActivities.toString());
		System.out.println(nextAssignees);
	}

}
