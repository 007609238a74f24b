/*
 * Holds one container configuration: its id plus the definition XML and the FreeMarker template
 * text, each kept whole as one string; nothing here parses or checks them.
 */
package com.renletro.rdcp.entity;

/**
 * 容器配置，defination 为容器定义XML（根节点 template），attachment 为容器的FreeMarker模板内容（均为CLOB）
 */
public class RDCCfgContainer {
	private Long id;
	private String defination;
	private String attachment;

	public RDCCfgContainer() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDefination() {
		return defination;
	}

	public void setDefination(String defination) {
		this.defination = defination;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
}
