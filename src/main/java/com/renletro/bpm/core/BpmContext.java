/*
 * Per-request map of workflow state: getContext creates one BpmContext on first use and keeps it
 * as a request attribute, so every caller in the same request shares it. Typed getters and setters
 * hold the engine, the process instance, the current and completing task and activity, and the
 * driven info under reserved keys. The event, one of the EVENT_ constants, lives in a field
 * instead. put rejects reserved keys unless the call comes from BpmContext itself, so those
 * entries change only through the setters.
 */
package com.renletro.bpm.core;

import com.renletro.bpm.bean.ActivityBean;
import com.renletro.bpm.bean.DrivenInfoBean;
import com.renletro.bpm.bean.ProcInstBean;
import com.renletro.bpm.bean.TaskBean;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.framework.core.ApplicationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 流程引擎的上下文信息
 */
public class BpmContext extends HashMap {

	/**
	 * Codes passed to setEvent; getEvent returns null until one is set.
	 */
	public static final int EVENT_START_PROC = 0;
	public static final int EVENT_SAVE_TASK_DATA = 1;
	public static final int EVENT_COMPLETE_TASK = 2;
	public static final int EVENT_DELEGATE_TASK = 3;
	public static final int EVENT_GET_DRIVEN_INFO = 4;
	public static final int EVENT_COMPLETE_TASK_FALLBACK = 5;
	
	private static String CONTEXT_REQUEST_KEY = "_com.renletro.bpm.CONTEXT_KEY";
	public static BpmContext getContext() {
		BpmContext context = (BpmContext) ApplicationManager.getRequest().getAttribute(CONTEXT_REQUEST_KEY);
		if (context == null) {
			context = new BpmContext();
			ApplicationManager.getRequest().setAttribute(CONTEXT_REQUEST_KEY, context);
		}
		return context;
	}
	
	/**
	 * Private, so contexts come only from getContext, one per request.
	 */
	private BpmContext() {
	}
	
	private static String ENGING_KEY = "engine";
	private static String PROC_INST_KEY = "procInst";
	private static String TASK_KEY = "task";
	private static String ACTIVITY_KEY = "activity";
	private static String COMPLETING_TASK_KEY = "completingTask";
	private static String COMPLETING_ACTIVITY_KEY = "completingActivity";
	private static String DRIVENINFO_KEY = "drivenInfo";
	
	
	private Integer event;
	
	/**
	 * Keys guarded by put; a put with any of these names from another class throws
	 * RuntimeException.
	 */
	private static List<String> expKeys = Arrays.asList(new String[] {
			ENGING_KEY, 
			PROC_INST_KEY,
			TASK_KEY,
			ACTIVITY_KEY,
			COMPLETING_TASK_KEY,
			COMPLETING_ACTIVITY_KEY,
			DRIVENINFO_KEY
	});
	
	public IBpmEngine getEngine() {
		return (IBpmEngine) get(ENGING_KEY);
	}
	
	public void setEngine(IBpmEngine engine) {
		ClassUtils.allowInvok(IBpmEngine.class, null);
		put(ENGING_KEY, engine);
	}
	
	public ProcInstBean getProcInst(){
		return (ProcInstBean) get(PROC_INST_KEY);
	}
	
	public void setProcInst(ProcInstBean procInst) {
		put(PROC_INST_KEY, procInst);
	}
	
	public TaskBean getTask() {
		return (TaskBean) get(TASK_KEY);
	}
	
	public void setTask(TaskBean task) {
		put(TASK_KEY, task);
	}
	
	public ActivityBean getActivity() {
		return (ActivityBean) get(ACTIVITY_KEY);
	}
	
	public void setActivity(ActivityBean activity) {
		put(ACTIVITY_KEY, activity);
	}
	
	public TaskBean getCompletingTask() {
		return (TaskBean) get(COMPLETING_TASK_KEY);
	}
	
	public void setCompletingTask(TaskBean completingTask) {
		put(COMPLETING_TASK_KEY, completingTask);
	}
	
	public ActivityBean getCompletingActivity() {
		return (ActivityBean) get(COMPLETING_ACTIVITY_KEY);
	}
	
	public void setCompletingActivity(ActivityBean completingActivity) {
		put(COMPLETING_ACTIVITY_KEY, completingActivity);
	}
	
	public Integer getEvent() {
		return event;
	}

	public void setEvent(Integer event) {
		this.event = event;
	}

	public DrivenInfoBean getDrivenInfo() {
		return (DrivenInfoBean) get(DRIVENINFO_KEY);
	}
	
	public void setDrivenInfo(DrivenInfoBean drivenInfo) {
		put(DRIVENINFO_KEY, drivenInfo);
	}
	@Override
	public Object put(Object key, Object value) {
		// The check passes only when ClassUtils.getInvokerClassName() returns BpmContext's own
		// class name. Keys outside expKeys are stored without any check.
		if (expKeys.contains(key) && !this.getClass().getName().equals(ClassUtils.getInvokerClassName())) {
			throw new RuntimeException("不允许通过put方法设置保留键 [" + key + "] 的值");
		}
		return super.put(key, value);
	}
	

}
