/*
 * Runs the SQL as an update and returns the count that QueryRunner.update gives.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

public class UpdateExecutor implements IQueryExecutor {
	public String getName() {
		return "update";
	}
	
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		Integer result = QueryRunner.update(info.getSql(), info.getParams());
		String exeResult = cxt.getQuery().getResult();
		// When the query's result setting is empty or json, the count is wrapped in a JsonObject
		// with header code 0; any other setting returns the bare Integer.
		if(StringUtil.isNull(exeResult) || "json".equalsIgnoreCase(exeResult)){
			return new JsonObject(new Header(0, "更新成功"), result);
		}
		return result;
	}
}
