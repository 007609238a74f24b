/*
 * Describes one candidate next activity when a task is routed: its id, name, type and group, and
 * the transition it was reached from. It also records whether choosing it is required, limits on
 * how many assignees may be named, and three user lists: preset assignees, chosen assignees and
 * chosen copy recipients. DrivenInfoBean keeps lists of these and reads each one's id and chosen
 * user lists to build id maps. Only id and name pass through StringUtil.trim on set; every other
 * value is stored as given.
 */
package com.renletro.bpm.bean;

import com.renletro.foundation.utils.StringUtil;

import java.util.List;

/**
 * 用于表示流转方向对应活动对象。
 */
public class DrivenActivityInfo {

	/**
	 * 流转选以及驱动选择组件的活动节点Id
	 */
	private String id;
	/**
	 * 流转选以及驱动选择组件的活动节点名称
	 */
	private String name;
	/**
	 * 活动节点类型
	 */
	private String type;
	/**
	 * 流转选以及驱动选择组件的活动节点的分组Id
	 */
	private String groupId;
	/**
	 * 流转选以及驱动选择组件的活动节点的分组名称
	 */
	private String groupName;
	/**
	 * 来源的流转线
	 */
	private String fromTransitionId;
	/**
	 * 来源的流转线名称
	 */
	private String fromTransitionName;
	/**
	 * 是否必要的流转选
	 */
	private Boolean required = false;
	/**
	 * 是否允许自行办理人选择
	 */
	private Boolean customAssigneeAllowed = true;
	/**
	 * 允许指定办理人的最大数目
	 */
	private Integer maxAssigneeCount;
	/**
	 * 允许指定办理人的最小数目
	 */
	private Integer minAssigneeCount;
	/**
	 * 流转选以及驱动选择组件的活动节点预设的办理人（可以是多个）
	 */
	private List<DrivenActivityUserInfo> preSetAssignees;
	/**
	 * 用户选中的办理人（可以是多个）
	 */
	private List<DrivenActivityUserInfo> selectedAssignees;
	/**
	 * 用户选中的抄送人（可以是多个）
	 */
	private List<DrivenActivityUserInfo> selectedCopies;
	
	
	/**
	 * DrivenInfoBean uses this id as the map key for the activity's chosen users, so two chosen
	 * activities with the same id overwrite each other there.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = StringUtil.trim(id);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = StringUtil.trim(name);
	}
	public Boolean getCustomAssigneeAllowed() {
		return customAssigneeAllowed;
	}
	public void setCustomAssigneeAllowed(Boolean customAssigneeAllowed) {
		this.customAssigneeAllowed = customAssigneeAllowed;
	}
	public List<DrivenActivityUserInfo> getPreSetAssignees() {
		return preSetAssignees;
	}
	public void setPreSetAssignees(List<DrivenActivityUserInfo> preSetAssignees) {
		this.preSetAssignees = preSetAssignees;
	}
	public List<DrivenActivityUserInfo> getSelectedAssignees() {
		return selectedAssignees;
	}
	public void setSelectedAssignees(List<DrivenActivityUserInfo> selectedAssignees) {
		this.selectedAssignees = selectedAssignees;
	}
	public List<DrivenActivityUserInfo> getSelectedCopies() {
		return selectedCopies;
	}
	public void setSelectedCopies(List<DrivenActivityUserInfo> selectedCopies) {
		this.selectedCopies = selectedCopies;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getFromTransitionId() {
		return fromTransitionId;
	}
	public void setFromTransitionId(String fromTransitionId) {
		this.fromTransitionId = fromTransitionId;
	}
	public String getFromTransitionName() {
		return fromTransitionName;
	}
	public void setFromTransitionName(String fromTransitionName) {
		this.fromTransitionName = fromTransitionName;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	/**
	 * Starts false, and customAssigneeAllowed starts true. Both are boxed Booleans, so a setter
	 * can store null, and unboxing that null throws.
	 */
	public Boolean getRequired() {
		return required;
	}
	public void setRequired(Boolean required) {
		this.required = required;
	}
	/**
	 * No check ties the two limits together: a max below the min, or null for either, is stored
	 * without complaint.
	 */
	public Integer getMaxAssigneeCount() {
		return maxAssigneeCount;
	}
	public void setMaxAssigneeCount(Integer maxAssigneeCount) {
		this.maxAssigneeCount = maxAssigneeCount;
	}
	public Integer getMinAssigneeCount() {
		return minAssigneeCount;
	}
	public void setMinAssigneeCount(Integer minAssigneeCount) {
		this.minAssigneeCount = minAssigneeCount;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
}
