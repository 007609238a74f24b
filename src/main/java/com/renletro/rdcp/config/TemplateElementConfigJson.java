/*
 * Holds one node of the page designer's submitted structure JSON; the sectors list holds child
 * nodes of the same type, so the nodes form a tree of any depth. The list starts empty, so callers
 * can walk getSectors without a null check.
 */
package com.renletro.rdcp.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面设计器提交的结构JSON：{id,code,name,orientation,sectors:[...]}，
 * id 为容器/分区配置的ID，code、name、orientation 为页面中的设置
 */
public class TemplateElementConfigJson {
	private String id;
	private String code;
	private String name;
	private String orientation;
	private List<TemplateElementConfigJson> sectors = new ArrayList<TemplateElementConfigJson>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	/**
	 * 子分区，没有时为空列表
	 * @return
	 */
	public List<TemplateElementConfigJson> getSectors() {
		return sectors;
	}

	public void setSectors(List<TemplateElementConfigJson> sectors) {
		// Null becomes a new empty list, and any other list is kept as given rather than copied,
		// so later changes the caller makes to it show through here.
		this.sectors = sectors == null ? new ArrayList<TemplateElementConfigJson>() : sectors;
	}
}
