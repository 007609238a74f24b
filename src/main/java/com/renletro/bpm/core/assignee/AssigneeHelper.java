/*
 * Keeps a request's workflow selections in the shared BpmContext: which assignees and which copy
 * receivers were chosen for each activity, and which activities are to be driven. The static
 * setters store a map or list under a private key. The getters and checks read the same key back,
 * cast the value to the expected type and look up the activity id. cleanCache stores null under
 * all three keys, and getMainAssignee reads a task's main assignee with a named query.
 */
package com.renletro.bpm.core.assignee;

import com.renletro.bpm.bean.AssigneeSelectTypeBean;
import com.renletro.bpm.core.BpmContext;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Log;

import java.util.List;
import java.util.Map;

public class AssigneeHelper {
	/**
	 * Private context keys. A setter and its readers must use the same key for a stored value to
	 * be found.
	 */
	private static String ASSIGNEE_CACHE_KEY = "_com.renletro.bpm.assignee_cache";
	private static String COPY_RECEIVER_CACHE_KEY = "_com.renletro.bpm.copy_receiver_cache";
	private static String ACTIVITY_CACHE_KEY = "_com.renletro.bpm.activiti_cache";
	
	
	public static List<AssigneeSelectTypeBean> getAssigneeSelectTypes(String exp,Map<String, Object> params){
		return null;
	}
	
	
	/**
	 * 
	 * 获取用户选择的抄送人
	 * @param activityId 环节ID
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getCopyReceivers(String activityId) {
		Log.debug("获取环节选定的抄送人: " + activityId);
		// Returns null both when no copy-receiver map was saved and when the activity has no
		// entry. isCopyReceiverSet tells these two cases apart.
		Map<String, List<String>> map = (Map<String, List<String>>) BpmContext
				.getContext().get(COPY_RECEIVER_CACHE_KEY);
		if (map == null) {
			return null;
		}
		return map.get(activityId);
	}
	
	/**
	 * 
	 *检查是否用户选定过抄送人
	 * @param activityId 环节ID
	 */
	@SuppressWarnings("unchecked")
	public static boolean isCopyReceiverSet(String activityId) {
		Map<String, List<String>> map = (Map<String, List<String>>) BpmContext
				.getContext().get(COPY_RECEIVER_CACHE_KEY);
		if (map != null && map.containsKey(activityId)) {
			return true;
		}
		return false;
	}
	

	/**
	 * 获取用户选定的处理人
	 * @param activityId 环节ID
	 */
	@SuppressWarnings("unchecked")
	public  Object getAssignees(String activityId,boolean multi) {
		Log.debug("获取环节选定的用户: " + activityId);
		Map<String, List<String>> map = (Map<String, List<String>>) BpmContext
				.getContext().get(ASSIGNEE_CACHE_KEY);
		if (map == null) {
			return null;
		}
		// Example with the map {a1: [u1, u2]}: multi true returns the whole list and multi false
		// returns u1. For an absent a2, multi false returns an empty string while multi true
		// returns null.
		List<String> assinees = map.get(activityId);
		return multi ? assinees : (assinees == null || assinees.size() == 0 ? "" : assinees.get(0));
	}
	
	/**
	 * 
	 * 检查是否设置过用户
	 * @param activiId 环节ID
	 */
	@SuppressWarnings("unchecked")
	public  boolean isUserSet(String activiId) {
		Map<String, List<String>> map = (Map<String, List<String>>) BpmContext
				.getContext().get(ASSIGNEE_CACHE_KEY);
		if (map != null && map.containsKey(activiId)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * 检查是否设置过环节
	 */
	public  boolean isActivitySet(){
		// Checks only that the key is present. The per-activity overload instead needs a stored
		// list that contains the id.
		return BpmContext.getContext().containsKey(ACTIVITY_CACHE_KEY);
	}
	
	/**
	 * 检查指定环节是否在已设置的环节中
	 * @param activityId 环节ID
	 */
	@SuppressWarnings("unchecked")
	public  boolean isActivitySet(String activityId) {
		List<String> activities = (List<String>) BpmContext.getContext().get(
				ACTIVITY_CACHE_KEY);
		if (activities != null && activities.contains(activityId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 用户保存选定的处理人
	 */
	public static void setAssignees(Map<String, List<String>> assignees) {
		BpmContext.getContext().put(ASSIGNEE_CACHE_KEY, assignees); 
	}
	
	/**
	 * 用于保持流程驱动环节
	 * @param activities
	 */
	public static void setActivities(List<String> activities) {
		BpmContext.getContext().put(ACTIVITY_CACHE_KEY,
				activities);
	}
	
	/**
	 * 用于保持选定的抄送人
	 * @param copyReceivers
	 */
	public static void setCopyReceivers(Map<String, List<String>> copyReceivers) {
		BpmContext.getContext().put(COPY_RECEIVER_CACHE_KEY, copyReceivers);
	}
	
	/**
	 * 用于清除缓存
	 */
	public static void cleanCache() {
		setActivities(null);
		setAssignees(null);
		setCopyReceivers(null);
	}
	
	/**
	 * 获取主协办人
	 * @param taskId
	 */
	public static String getMainAssignee(String taskId) throws Exception {
		// Runs Q_GET_TASK_MAIN_ASSIGNEE with task_id as its only parameter and casts the result to
		// String. Query errors propagate to the caller.
		return (String) CommonQueryHelper.executeResQuery(
				"/com/renletro/bpm/assignee/Q_ASSIGNEE.xml",
				"Q_GET_TASK_MAIN_ASSIGNEE", 
				ParamHelper.create(new String[]{"task_id"}, new Object[]{taskId}));
	}

	public static void main(String[] args) throws Exception {
	}
}
