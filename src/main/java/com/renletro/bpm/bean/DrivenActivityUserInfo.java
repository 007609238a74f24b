/*
 * Names one user tied to a next activity, with flags marking the user as main and as a required
 * participant. The id and name go through StringUtil.trim on set, and both flags start false.
 */
package com.renletro.bpm.bean;

import com.renletro.foundation.utils.StringUtil;

/**
 * 用于表示流转方向对应活动对象的预设办理人。
 */
public class DrivenActivityUserInfo {
	
	/**
	 * 用户Id
	 */
	private String id;
	/**
	 * 用户姓名
	 */
	private String name;
	/**
	 * 是否主要标志
	 */
	private Boolean mainFlag = false;
	/**
	 * 是否必须参与者
	 */
	private Boolean mustFlag = false;
	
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
	/**
	 * Because the flag is a boxed Boolean, setMainFlag(null) replaces the false default with null.
	 */
	public Boolean getMainFlag() {
		return mainFlag;
	}
	public void setMainFlag(Boolean mainFlag) {
		this.mainFlag = mainFlag;
	}
	public Boolean getMustFlag() {
		return mustFlag;
	}
	public void setMustFlag(Boolean mustFlag) {
		this.mustFlag = mustFlag;
	}
	
}
