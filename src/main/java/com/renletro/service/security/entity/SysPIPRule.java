package com.renletro.service.security.entity;

/**
 * 登录IP规则（由 Q_IP_RULES_INFO 查询出并按列名装入）。
 * type：0 按 from_ip 到 to_ip 的范围匹配，1 按 from_ip 的模式匹配（每段可为"*"或含"?"）；
 * login_flag：0 白名单，1 黑名单，2 须短信校验。
 */
public class SysPIPRule {
	/** 规则类型 */
	private int type;
	/** 起始IP或IP模式 */
	private String from_ip;
	/** 结束IP */
	private String to_ip;
	/** 登录策略 */
	private int login_flag;
	/** 重定向路径 */
	private String redirect_url;

	/**
	 * 规则类型
	 * 
	 * @return 0 范围，1 模式
	 */
	public int getType() {
		return type;
	}

	/**
	 * 规则类型
	 * 
	 * @param type
	 *            0 范围，1 模式
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 起始IP或IP模式
	 * 
	 * @return 起始IP或IP模式
	 */
	public String getFrom_ip() {
		return from_ip;
	}

	/**
	 * 起始IP或IP模式
	 * 
	 * @param from_ip
	 *            起始IP或IP模式
	 */
	public void setFrom_ip(String from_ip) {
		this.from_ip = from_ip;
	}

	/**
	 * 结束IP
	 * 
	 * @return 结束IP
	 */
	public String getTo_ip() {
		return to_ip;
	}

	/**
	 * 结束IP
	 * 
	 * @param to_ip
	 *            结束IP
	 */
	public void setTo_ip(String to_ip) {
		this.to_ip = to_ip;
	}

	/**
	 * 登录策略
	 * 
	 * @return 0 白名单，1 黑名单，2 须短信校验
	 */
	public int getLogin_flag() {
		return login_flag;
	}

	/**
	 * 登录策略
	 * 
	 * @param login_flag
	 *            0 白名单，1 黑名单，2 须短信校验
	 */
	public void setLogin_flag(int login_flag) {
		this.login_flag = login_flag;
	}

	/**
	 * 重定向路径
	 * 
	 * @return 重定向路径
	 */
	public String getRedirect_url() {
		return redirect_url;
	}

	/**
	 * 重定向路径
	 * 
	 * @param redirect_url
	 *            重定向路径
	 */
	public void setRedirect_url(String redirect_url) {
		this.redirect_url = redirect_url;
	}

}
