/*
 * Handles process revocation: processRevoke reads procInstId from the request and passes it, with
 * the logged-in user, to ProcessMonitor.processRevoke, returning that result unchanged.
 */
package com.renletro.bpm.action;

import com.renletro.bpm.exception.BpmException;
import com.renletro.bpm.monitor.ProcessMonitor;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;

public class ProcessMonitorAction extends BaseBpmAction{
	/**
	 * 撤销流程
	 * @return
	 * @throws BpmException
	 */
	public Object processRevoke() throws BpmException, DBException {
		LoginUser user = LoginUserSession.getLoginUserInfo();

		String procInstId = request.getParameter("procInstId");
		return ProcessMonitor.processRevoke(user, procInstId);
	}

}
