/*
 * Holds the result of an IP rule check: whether login is allowed, and a URL to redirect to.
 */
package com.renletro.service.security.entity;

public class IPRuleCheckResult {
	
	/**
	 * true允许，false拒绝
	 * */
	private boolean loginAllow;
	
	private String redirectUrl;

	public boolean isLoginAllow() {
		return loginAllow;
	}

	public void setLoginAllow(boolean loginAllow) {
		this.loginAllow = loginAllow;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
