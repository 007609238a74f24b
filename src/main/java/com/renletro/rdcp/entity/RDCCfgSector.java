/*
 * Holds one sector configuration: its id plus the sector definition XML and the FreeMarker
 * template text, each kept whole as one string with no parsing or checks here.
 */
package com.renletro.rdcp.entity;

/**
 * 分区配置，defination 为分区定义XML（根节点 sector），attachment 为分区的FreeMarker模板内容（均为CLOB）
 */
public class RDCCfgSector {
	private Long id;
	private String defination;
	private String attachment;

	public RDCCfgSector() {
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
