/*
 * Holds one template configuration: its id and the template definition XML as a single string,
 * which nothing here parses.
 */
package com.renletro.rdcp.entity;

/**
 * 模板配置，template_content 为模板定义XML（CLOB）
 */
public class RDCCfgTemplate {
	private Long id;
	private String template_content;

	public RDCCfgTemplate() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTemplate_content() {
		return template_content;
	}

	public void setTemplate_content(String template_content) {
		this.template_content = template_content;
	}
}
