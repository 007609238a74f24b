package com.renletro.service.security.entity;

/**
 * 功能模块，对应表 SYS_P_MODULE 的一行（由 Q_MODULE_LIST 查询出并按列名装入）。
 * 模块按 parent_id 组成树，用来在没有菜单时拼出功能的导航路径。
 */
public class SysPModule {
	/** 模块id */
	private Long id;
	/** 模块名称 */
	private String name;
	/** 上级模块id */
	private Long parent_id;

	/**
	 * 模块id
	 * 
	 * @return 模块id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * 模块id
	 * 
	 * @param id
	 *            模块id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * 模块名称
	 * 
	 * @return 模块名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 模块名称
	 * 
	 * @param name
	 *            模块名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 上级模块id
	 * 
	 * @return 上级模块id
	 */
	public Long getParent_id() {
		return parent_id;
	}

	/**
	 * 上级模块id
	 * 
	 * @param parent_id
	 *            上级模块id
	 */
	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

}
