package com.renletro.service.security.entity;

/**
 * 功能，对应表 SYS_P_FUNCTION 的一行（由 Q_FUNCTION_LIST 查询出并按列名装入）。
 * code 为相对于应用上下文、不带前导"/"的 URI，可带 "?k=v&..." 参数；
 * access_rule：0 任何人可访问，1 须分配该功能，2 分配该功能或其依赖功能(depend_id)可访问。
 */
public class SysPFunction {
	/** 功能id */
	private Long id;
	/** 所属模块id */
	private Long module_id;
	/** 功能名称 */
	private String name;
	/** 功能编码（URI） */
	private String code;
	/** 访问规则 */
	private Integer access_rule;
	/** 依赖的功能id */
	private Long depend_id;

	/**
	 * 功能id
	 * 
	 * @return 功能id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * 功能id
	 * 
	 * @param id
	 *            功能id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * 所属模块id
	 * 
	 * @return 模块id
	 */
	public Long getModule_id() {
		return module_id;
	}

	/**
	 * 所属模块id
	 * 
	 * @param module_id
	 *            模块id
	 */
	public void setModule_id(Long module_id) {
		this.module_id = module_id;
	}

	/**
	 * 功能名称
	 * 
	 * @return 功能名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 功能名称
	 * 
	 * @param name
	 *            功能名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 功能编码
	 * 
	 * @return 功能编码（URI[?参数]）
	 */
	public String getCode() {
		return code;
	}

	/**
	 * 功能编码
	 * 
	 * @param code
	 *            功能编码（URI[?参数]）
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * 访问规则
	 * 
	 * @return 0 不限制，1 须分配，2 须分配或依赖功能可访问
	 */
	public Integer getAccess_rule() {
		return access_rule;
	}

	/**
	 * 访问规则
	 * 
	 * @param access_rule
	 *            访问规则
	 */
	public void setAccess_rule(Integer access_rule) {
		this.access_rule = access_rule;
	}

	/**
	 * 依赖的功能id
	 * 
	 * @return 依赖的功能id
	 */
	public Long getDepend_id() {
		return depend_id;
	}

	/**
	 * 依赖的功能id
	 * 
	 * @param depend_id
	 *            依赖的功能id
	 */
	public void setDepend_id(Long depend_id) {
		this.depend_id = depend_id;
	}

}
