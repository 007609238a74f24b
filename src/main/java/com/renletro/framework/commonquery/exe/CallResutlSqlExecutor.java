/*
 * Calls a stored procedure whose first parameter is an Oracle cursor out-parameter and binds the
 * configured params as strings from position 2 on. The returned cursor is rendered by a handler
 * chosen from the query's result type. The statement and then the connection are closed in nested
 * finally blocks, after the handler has read the cursor.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * 
 * <pre>
 * 
 * 
 * 存储过程以第一个输出参数返回游标时使用
 * 该查询器需要配置一个关键参数 ：result type=json
 * 默认输出方式为json
 * </pre>
 * 
 * 
 */
public class CallResutlSqlExecutor implements IQueryExecutor {

	public String getName() {
		return "callResult";
	}

	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {

		Object resutl = null;
		Connection connection = DBManager.getConnection();
		try {
		CallableStatement cstmt = connection.prepareCall(info.getSql());
		try {
		// Position 1 is reserved for the cursor, so the SQL must put the cursor mark first, as in
		// {call p(?, ?, ?)}.
		cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);

		Object[] params = info.getParams();

		for (int i = 0; i < params.length; i++) {
			// Configured params shift by one: two params go to positions 2 and 3.
			int index = 2 + i;
			cstmt.setString(index, params[i].toString());
		}
		cstmt.execute();
		ResultSet rs = (ResultSet) cstmt.getObject(1);
		// A blank type becomes json; a type other than json, ftl or template leaves the result
		// null.
		String type = cxt.getQuery().getResult();
		if(StringUtil.isNull(type)){
			type = "json"; // 默认输出为json
		}

		if ("json".equalsIgnoreCase(type)) {
			new PageListExecutor().bind(cxt); // the executor, PageInfo and thread context the handler reads
			PageListJSonHandler jSonHandler = new PageListJSonHandler(cxt);
			resutl = jSonHandler.handle(rs);
		}
		if ("ftl".equalsIgnoreCase(type)) {
			PageListFreeMarkerHandler freeMarkerHandler = new PageListFreeMarkerHandler(
					cxt);
			resutl = freeMarkerHandler.handle(rs);
		}
		if ("template".equalsIgnoreCase(type)) {
			RamFreeMarkerHandler ramfreeMarkerHandler = new RamFreeMarkerHandler(
					cxt);
			resutl = ramfreeMarkerHandler.handle(rs);
		}

		} finally {
		cstmt.close();
		}
		} finally {
		connection.close();
		}

		return resutl;
	}

}
