/*
 * Implements the security checker by answering every check with false, whatever security object or
 * user is passed.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.core.IBpmSecurity;
import com.renletro.bpm.core.IBpmSecurityChecker;
import com.renletro.bpm.exception.BpmException;
import com.renletro.framework.core.LoginUser;

public class ActivitiSecurityChecker implements IBpmSecurityChecker {

	@Override
	public boolean checkSecurity(IBpmSecurity sec, LoginUser user)
			throws BpmException {
		return false;
	}
}
