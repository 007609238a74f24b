/*
 * Registers the executor name "simple"; execute ignores its SQL and context and always returns
 * null, so nothing is run.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

public class SimpleQueryExecutor implements IQueryExecutor {
	public String getName() {
		return "simple";
	}
	
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		return null;
	}
}
