/*
 * Holds one page configuration: owning subsystem, code and name, the template to render with, the
 * page definition XML, the output kind flag and the last edit time. template_id is a String while
 * id is a Long, so the template id can be passed straight to the template query. dyna_flag starts
 * at 0, which means static HTML until it is set.
 */
package com.renletro.rdcp.entity;

import java.util.Date;

/**
 * 页面配置（RDC_CFG_PAGE），由查询结果按列名填充，属性名与列名一致
 */
public class RDCCfgPage {
	private Long id;
	private String sys_code;
	private String code;
	private String name;
	/**
	 * 模板ID，按字符串传给模板查询（列须为字符型，或在查询中转为字符）
	 */
	private String template_id;
	/**
	 * 页面定义XML（CLOB）
	 */
	private String defination;
	/**
	 * 0 生成静态html，其它生成jsp
	 */
	private int dyna_flag;
	/**
	 * Time of the last edit; null until the query fills it.
	 */
	private Date last_edit_date;

	public RDCCfgPage() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSys_code() {
		return sys_code;
	}

	public void setSys_code(String sys_code) {
		this.sys_code = sys_code;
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

	public String getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(String template_id) {
		this.template_id = template_id;
	}

	public String getDefination() {
		return defination;
	}

	public void setDefination(String defination) {
		this.defination = defination;
	}

	public int getDyna_flag() {
		return dyna_flag;
	}

	public void setDyna_flag(int dyna_flag) {
		this.dyna_flag = dyna_flag;
	}

	public Date getLast_edit_date() {
		return last_edit_date;
	}

	public void setLast_edit_date(Date last_edit_date) {
		this.last_edit_date = last_edit_date;
	}
}
