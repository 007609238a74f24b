/*
 * Holds the routing result for a task: a state code matching the four constants, a message for
 * abnormal routing, the activities that can follow and the ones the user chose. The add methods
 * create their list on first use. The read helpers turn the chosen activities into id lists and
 * id-to-user-id maps, returning empty collections rather than null when nothing was chosen.
 */
package com.renletro.bpm.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrivenInfoBean {
	/**
	 * 正常选择流转方向
	 */
	public final static int STATE_OK = 0;
	
	/**
	 * 流转时有多个下一步必须节点，未全部指定，或者已指定的节点无法进行
	 */
	public final static int STATE_NEXT_ACT_MISS = 1;
	
	/**
	 * 流转时有流转线对应的流转选选中为“是”，代表此节点的流转选仅需要办完成，无另外的下一步节点
	 */
	public final static int STATE_ONLY_COMPLETE = 2;
	
	/**
	 * 流转时有分组中必须节点互斥，无法流转或结束
	 */
	public final static int STATE_CANNOT_COMPLETE = 3;
	
	/**
	 * 驱动状态
	 */
	private Integer drivenState;
	/**
	 * 非正常流转信息
	 */
	private String drivenMessage;
	/**
	 * 当前流程实例关联的任务的可执行后续活动集合
	 */
	private List<DrivenActivityInfo> nextActivities;
	/**
	 * 用户已经选择的后续活动集合
	 */
	private List<DrivenActivityInfo> selectedNextActivities;
	
	
	public List<DrivenActivityInfo> getNextActivities() {
		return nextActivities;
	}
	public void setNextActivities(List<DrivenActivityInfo> nextActivities) {
		this.nextActivities = nextActivities;
	}
	/**
	 * Creates the list lazily, so callers may add without first calling setNextActivities; a list
	 * passed to that setter is appended to directly.
	 */
	public void addNextActivity(DrivenActivityInfo nextActivity) {
		if (nextActivities == null)
			nextActivities = new ArrayList<DrivenActivityInfo>();
		nextActivities.add(nextActivity);
	}
	public List<DrivenActivityInfo> getSelectedNextActivities() {
		return selectedNextActivities;
	}
	
	/**
	 * Builds a fresh list on each call, in selection order; duplicate and null ids are kept. With
	 * nothing chosen, it returns an empty list.
	 */
	public List<String> getSelectedNextActivityIds() {
		List<String> ids = new ArrayList<String>();
		if (selectedNextActivities == null)
			return ids;
		for (DrivenActivityInfo nextActivityInfo : selectedNextActivities) {
			ids.add(nextActivityInfo.getId());
		}
		return ids;
	}
	public void setSelectedNextActivities(List<DrivenActivityInfo> selectedNextActivities) {
		this.selectedNextActivities = selectedNextActivities;
	}
	public void addSelectedNextActivity(DrivenActivityInfo nextActivity) {
		if (selectedNextActivities == null)
			selectedNextActivities = new ArrayList<DrivenActivityInfo>();
		selectedNextActivities.add(nextActivity);
	}
	/**
	 * Null until set; nothing here checks it against the STATE_ constants.
	 */
	public Integer getDrivenState() {
		return drivenState;
	}
	public void setDrivenState(Integer drivenState) {
		this.drivenState = drivenState;
	}
	/** 已选后续活动Id -> 选中的办理人Id列表 */
	public Map<String, List<String>> getSelectedAssignees() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		if (selectedNextActivities == null)
			return result;
		for (DrivenActivityInfo daInfo : selectedNextActivities) {
			// The map is a HashMap keyed by activity id, so when two chosen activities share an id
			// the later one's users win: activities A and A with users [u1] then [u2] give
			// {A=[u2]}.
			result.put(daInfo.getId(), getDrivenActivityUserIds(daInfo.getSelectedAssignees()));
		}
		return result;
	}
	/** 已选后续活动Id -> 选中的抄送人Id列表 */
	public Map<String, List<String>> getSelectedCopies() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		if (selectedNextActivities == null)
			return result;
		for (DrivenActivityInfo daInfo : selectedNextActivities) {
			result.put(daInfo.getId(), getDrivenActivityUserIds(daInfo.getSelectedCopies()));
		}
		return result;
	}
	
	/**
	 * Shared by both map builders. A null user list becomes an empty one, so every chosen activity
	 * gets an entry even when no users were picked.
	 */
	private List<String> getDrivenActivityUserIds(List<DrivenActivityUserInfo> daUserInfos) {
		List<String> userIds = new ArrayList<String>();
		if (daUserInfos == null)
			return userIds;
		for (DrivenActivityUserInfo daUserInfo : daUserInfos) {
			userIds.add(daUserInfo.getId());
		}
		return userIds;
	}
	public String getDrivenMessage() {
		return drivenMessage;
	}
	public void setDrivenMessage(String drivenMessage) {
		this.drivenMessage = drivenMessage;
	}
	
}
