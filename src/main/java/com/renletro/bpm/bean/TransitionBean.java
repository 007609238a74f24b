/*
 * Holds a transition's id, name and condition expression through plain accessors.
 */
package com.renletro.bpm.bean;

/**
 * 流程流转路径（连线）Bean。bpmObject 中保存引擎的连线对象。
 */
public class TransitionBean extends BaseBpmBean {

	/**
	 * 连线Id
	 */
	private String id;
	/**
	 * 连线名称
	 */
	private String name;
	/**
	 * 连线上的条件表达式
	 */
	private String conditionExpression;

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

	/**
	 * The expression is kept as text; nothing here parses or evaluates it.
	 */
	public String getConditionExpression() {
		return conditionExpression;
	}

	public void setConditionExpression(String conditionExpression) {
		this.conditionExpression = conditionExpression;
	}

}
