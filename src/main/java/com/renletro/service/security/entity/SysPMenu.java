package com.renletro.service.security.entity;

/**
 * 菜单项，对应表 SYS_P_MENU 的一行（由 Q_MENU_LIST 查询出并按列名装入）。
 * 属性名与列名相同：id, parent_id, name, level_id, function_id, sys_code, status。
 */
public class SysPMenu {
	/** 菜单id */
	private Long id;
	/** 上级菜单id，顶层菜单为 0 */
	private Long parent_id;
	/** 菜单名称 */
	private String name;
	/** 菜单级别，3 为功能菜单 */
	private int level_id;
	/** 关联的功能id，可为空 */
	private Long function_id;
	/** 所属系统编码 */
	private String sys_code;
	/** 状态，1 为可见 */
	private int status;

	/**
	 * 菜单id
	 * 
	 * @return 菜单id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * 菜单id
	 * 
	 * @param id
	 *            菜单id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * 上级菜单id
	 * 
	 * @return 上级菜单id
	 */
	public Long getParent_id() {
		return parent_id;
	}

	/**
	 * 上级菜单id
	 * 
	 * @param parent_id
	 *            上级菜单id
	 */
	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	/**
	 * 菜单名称
	 * 
	 * @return 菜单名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 菜单名称
	 * 
	 * @param name
	 *            菜单名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 菜单级别
	 * 
	 * @return 菜单级别，3 为功能菜单
	 */
	public int getLevel_id() {
		return level_id;
	}

	/**
	 * 菜单级别
	 * 
	 * @param level_id
	 *            菜单级别
	 */
	public void setLevel_id(int level_id) {
		this.level_id = level_id;
	}

	/**
	 * 关联的功能id
	 * 
	 * @return 功能id，未关联功能时为 null
	 */
	public Long getFunction_id() {
		return function_id;
	}

	/**
	 * 关联的功能id
	 * 
	 * @param function_id
	 *            功能id
	 */
	public void setFunction_id(Long function_id) {
		this.function_id = function_id;
	}

	/**
	 * 所属系统编码
	 * 
	 * @return 系统编码
	 */
	public String getSys_code() {
		return sys_code;
	}

	/**
	 * 所属系统编码
	 * 
	 * @param sys_code
	 *            系统编码
	 */
	public void setSys_code(String sys_code) {
		this.sys_code = sys_code;
	}

	/**
	 * 状态
	 * 
	 * @return 状态，1 为可见
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 状态
	 * 
	 * @param status
	 *            状态
	 */
	public void setStatus(int status) {
		this.status = status;
	}

}
