/*
 * Concrete adapter that completes BaseAssigneeAdapter by supplying getAssignees. It ignores both
 * the expression and the parameters.
 */
package com.renletro.bpm.core.assignee;

import com.renletro.bpm.exception.BpmException;

import java.util.Map;

public class SqlAssigneeAdapter extends BaseAssigneeAdapter {
	@Override
	public Object[] getAssignees(String exp, Map<String, Object> params)
			throws BpmException {
		return new Object[] {1};
	}
}
