package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

/**
 * 调用存储过程
 * 存储过程不返回游标时使用,
 * 通用动作
 * 
 */
public class CallSqlExecutor implements IQueryExecutor {


	public String getName() {
		return "call";
	}

	/**
	 * A failing call is thrown on, as the other executors do. A null handler means no call result
	 * is read.
	 */
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		String note = "运行存储过程成功";
		QueryRunner.call(info.getSql(), info.getParams(), null);

		Object result = new JsonObject(new Header(0, "success"), note);
		return result;
	}
}
