package com.renletro.service.security.entity;

/**
 * Pairs a function id with a user id. Both are primitive longs, so an unset value reads as 0.
 */
public class SysPUserF {
	/** 功能id */
	private long function_id;
	/** 用户id */
	private long user_id;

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
	 * 用户id
	 * 
	 * @return 用户id
	 */
	public long getUser_id() {
		return user_id;
	}

	/**
	 * 用户id
	 * 
	 * @param user_id
	 *            用户id
	 */
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

}
