/*
 * Holds a selectable user's id and display name for assignee choice, with plain getters and
 * setters.
 */
package com.renletro.bpm.bean;

/**
 * 办理人指定时可选择的办理人（用户）。
 */
public class AssigneeBean {

	/**
	 * 用户Id
	 */
	private String id;
	/**
	 * 用户姓名
	 */
	private String name;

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

}
