/*
 * Answers access checks by delegating to FunctionHelper. Any exception is logged and treated as a
 * denial, so callers only ever receive true or false.
 */
package com.renletro.service.security;

import com.renletro.framework.core.IDSAccessChecker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FunctionAccessChecker implements IDSAccessChecker {
	
	private Log log = LogFactory.getLog(this.getClass());
	
	@Override
	public boolean checkAccess(Long userId, boolean isSuperAdmin, long[] funcIds, boolean all) {
		try {
			return FunctionHelper.checkPermissions(userId, isSuperAdmin, all, funcIds);
		} catch (Exception ex) {
			log.error("判断权限失败", ex);
			return false;
		}
	}

}
