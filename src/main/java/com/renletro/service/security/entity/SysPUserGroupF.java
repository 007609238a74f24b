package com.renletro.service.security.entity;

/**
 * Pairs a function id with a user group code. The id defaults to 0 and the code to null.
 */
public class SysPUserGroupF {
	/** 功能id */
	private long function_id;
	/** 用户群组代码 */
	private String user_group_code;

	/**
	 * 功能id
	 * 
	 * @return 功能id
	 */
	public long getFunction_id() {
		return function_id;
	}

	/**
	 * 功能id
	 * 
	 * @param function_id
	 *            功能id
	 */
	public void setFunction_id(long function_id) {
		this.function_id = function_id;
	}

	/**
	 * 用户群组代码
	 * 
	 * @return 用户群组代码
	 */
	public String getUser_group_code() {
		return user_group_code;
	}

	/**
	 * 用户群组代码
	 * 
	 * @param user_group_code
	 *            用户群组代码
	 */
	public void setUser_group_code(String user_group_code) {
		this.user_group_code = user_group_code;
	}

}
