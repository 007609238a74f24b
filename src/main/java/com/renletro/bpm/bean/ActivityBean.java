/*
 * Data holder for one activity of a process definition: its identity and type, the owning
 * definition, the original completion condition, the diagram box, form data, the transition used
 * to reach it, and the grouping and assignee-selection settings. Every field is reached only
 * through plain getters and setters, which store and return values as given with no checks or
 * copies.
 */
package com.renletro.bpm.bean;

import java.util.Map;

/**
 * 流程环节（活动）Bean。由 ActivitiHelper.converActivityImplToActivity 从引擎环节转换而来，
 * bpmObject 中保存引擎的环节对象。
 * activity_ / assignee_ 开头的属性描述环节分组及办理人选择规则，供下一步环节选择（DrivenActivityInfo）使用。
 */
public class ActivityBean extends BaseBpmBean {

	/**
	 * 环节Id
	 */
	private String id;
	/**
	 * 环节名称
	 */
	private String name;
	/**
	 * 环节类型，如 userTask、startEvent、exclusiveGateway
	 */
	private String type;
	/**
	 * 所属流程定义Id
	 */
	private String procDefId;
	/**
	 * 环节原始的完成条件（多实例环节在解析时被替换前的条件），没有时为 null 或 ""
	 */
	private String completionCondition;
	/**
	 * 流程图中环节的横坐标
	 */
	private int x;
	/**
	 * 流程图中环节的纵坐标
	 */
	private int y;
	/**
	 * 流程图中环节的宽度
	 */
	private int width;
	/**
	 * 流程图中环节的高度
	 */
	private int height;
	/**
	 * 环节表单属性及其默认值表达式
	 */
	private Map<String, Object> formData;
	/**
	 * 作为"下一步环节"时，到达本环节所经过的连线
	 */
	private TransitionBean fromTransition;
	/**
	 * 环节所属分组Id
	 */
	private String activity_groupId;
	/**
	 * 环节所属分组名称
	 */
	private String activity_groupName;
	/**
	 * 是否需要（允许）由用户选择办理人
	 */
	private Boolean assignee_isNeedSelect;
	/**
	 * 该环节是否必选
	 */
	private Boolean activity_isRequired;
	/**
	 * 最多可选择的办理人数
	 */
	private Integer assignee_maxSelect;
	/**
	 * 最少需选择的办理人数
	 */
	private Integer assignee_minSelect;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getCompletionCondition() {
		return completionCondition;
	}

	public void setCompletionCondition(String completionCondition) {
		this.completionCondition = completionCondition;
	}

	/**
	 * Position and size are primitive ints, so a bean never filled reads 0 here and cannot be told
	 * apart from a real coordinate of 0.
	 */
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Returns the stored map itself, so entries put through the result change this bean's form
	 * data.
	 */
	public Map<String, Object> getFormData() {
		return formData;
	}

	public void setFormData(Map<String, Object> formData) {
		this.formData = formData;
	}

	public TransitionBean getFromTransition() {
		return fromTransition;
	}

	public void setFromTransition(TransitionBean fromTransition) {
		this.fromTransition = fromTransition;
	}

	/**
	 * The accessor names keep the underscore, so the bean property is activity_groupId exactly,
	 * matching the activity_ and assignee_ prefix scheme.
	 */
	public String getActivity_groupId() {
		return activity_groupId;
	}

	public void setActivity_groupId(String activity_groupId) {
		this.activity_groupId = activity_groupId;
	}

	public String getActivity_groupName() {
		return activity_groupName;
	}

	public void setActivity_groupName(String activity_groupName) {
		this.activity_groupName = activity_groupName;
	}

	/**
	 * Boxed Boolean that is null when never set; unboxing it into a boolean, e.g. inside an if,
	 * throws NullPointerException.
	 */
	public Boolean getAssignee_isNeedSelect() {
		return assignee_isNeedSelect;
	}

	public void setAssignee_isNeedSelect(Boolean assignee_isNeedSelect) {
		this.assignee_isNeedSelect = assignee_isNeedSelect;
	}

	/**
	 * As with the flag above, null means unset, so test for null before reading it as true or
	 * false.
	 */
	public Boolean getActivity_isRequired() {
		return activity_isRequired;
	}

	public void setActivity_isRequired(Boolean activity_isRequired) {
		this.activity_isRequired = activity_isRequired;
	}

	/**
	 * The Integer may be null when no limit is set; an expression such as count >
	 * getAssignee_maxSelect() then throws NullPointerException.
	 */
	public Integer getAssignee_maxSelect() {
		return assignee_maxSelect;
	}

	public void setAssignee_maxSelect(Integer assignee_maxSelect) {
		this.assignee_maxSelect = assignee_maxSelect;
	}

	public Integer getAssignee_minSelect() {
		return assignee_minSelect;
	}

	public void setAssignee_minSelect(Integer assignee_minSelect) {
		this.assignee_minSelect = assignee_minSelect;
	}

}
