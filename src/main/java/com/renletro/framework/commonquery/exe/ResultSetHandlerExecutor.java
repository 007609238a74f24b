/*
 * Runs the SQL and hands the open result set to a caller-chosen ResultSetHandler, returning
 * whatever that handler returns.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

/**
 * 仅仅获得ResultSet，是否能直接交由第三方调用呢？ 
 */
public class ResultSetHandlerExecutor implements IQueryExecutor {
	public String getName() {
		return "resultset";
	}
	
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		// A handler object in the context wins; otherwise one is made from the class named by the
		// "handler" query param, and if neither yields one the call fails.
		ResultSetHandler handler = (ResultSetHandler)cxt.get("_Sunrise_ResultHandler");//不要用于其它执行器
		if(handler == null){
			String handlerClass = cxt.getQueryParam("handler");
			handler = ClassUtils.instanceObj(ResultSetHandler.class, handlerClass);
		}
		if(handler == null){
			throw new Exception("resultset 执行器必需传入一个ResultSetHandler参数");
		}
		// Handlers of this base type receive the context before the query runs.
		if(handler instanceof AbstractResultSetHandler){
			((AbstractResultSetHandler)handler).setContext(cxt);
		}
		return QueryRunner.queryResultSet(info.getSql(), info.getParams(), handler);
	}
}
