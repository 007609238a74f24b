/*
 * Decides, as a boolean, whether a login user passes the check on an IBpmSecurity object.
 */
package com.renletro.bpm.core;

import com.renletro.bpm.exception.BpmException;
import com.renletro.framework.core.LoginUser;

/**
 * 流程权限检查
 */
public interface IBpmSecurityChecker {
	
	public boolean checkSecurity(IBpmSecurity sec, LoginUser user) throws BpmException;
}
