/*
 * Runs each ';'-separated SQL statement of a query on one shared connection and hands every result
 * to a single FreeMarker template. SELECT/WITH statements are queried (paged when listed in
 * pagingIndex) and CALL statements are executed. Both kinds produce result sets that go into the
 * model as resultSet_N and in the resultSets list; every other statement's update count becomes
 * updateResult_N. The requested format reaches the static handlers through a thread-local. Result
 * sets and statements stay open for the template to read, and the connection is closed only once
 * rendering ends.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.CallResultHandler;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.PageHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.FreeMarkerResultSet;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.utils.PageInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 类描述：同一页面和sql中出现多个查询的解决方案,单个select、执行一次存储过程、单个update、insert自动返回结果并显示到到页面 该方法不适用copy到网页内的freemakert代码片段
 * 
 */
public class BatchQueryExecutor implements IQueryExecutor {
	/**
	 * Wraps whatever result set the call left current; a call that produced none yields null,
	 * which is still added to the list and the model.
	 */
	private static class CallResultSetHandler implements
			CallResultHandler<FreeMarkerResultSet> {
		public FreeMarkerResultSet handle(CallableStatement cs) throws Exception {
			String format = (String) formatLocal.get();
			return cs.getResultSet() == null ? null : new FreeMarkerResultSet(
					cs.getResultSet(), "json".equalsIgnoreCase(format));
		}
	}

	/**
	 * Wraps each select's result set, flagging JSON output when the per-thread format is "json" in
	 * any case.
	 */
	private static class SelectResultSetHandler implements
			ResultSetHandler<FreeMarkerResultSet> {
		public FreeMarkerResultSet handle(ResultSet rs) throws Exception {
			String format = (String) formatLocal.get();
			return new FreeMarkerResultSet(rs, "json".equalsIgnoreCase(format));
		}
	}

	/**
	 * Recognises an escaped call: a brace, optional whitespace, "call" in any letter case, at
	 * least one whitespace character, any non-brace text and a closing brace, e.g. "{ call p(?, ?)
	 * }".
	 */
	private static String callPattern = "\\{(\r|\n|\\s)*(c|C)(a|A)(l|L){2,2}(\r|\n|\\s)+[^\\}]*\\}";
	private static BatchQueryExecutor.SelectResultSetHandler SELECT_HANDLER = new SelectResultSetHandler();
	private static BatchQueryExecutor.CallResultSetHandler CALL_HANDLER = new CallResultSetHandler();
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Lets the shared static handlers see the current request's format; execute must set it before
	 * the first statement runs.
	 */
	private static final ThreadLocal<String> formatLocal = new ThreadLocal<String>();

	public String getName() {
		return "batchquery";
	}

	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		//以;号分隔的多个语句，语句中不以分号结束
		String[] sqls = info.getSql().split(";");

		cxt.getQuery();
		PageInfo pageInfo = (PageInfo) cxt.get("_Sunrise_PageInfo");
		String pagingIndexStr = cxt.getQueryParam("pagingIndex");
		// Entries are 1-based statement positions; "1,3" pages the first and third ';'-separated
		// parts.
		Integer[] pagingIndex = StringUtil.getIntArray(pagingIndexStr, ",");
		List<FreeMarkerResultSet> rsList = new ArrayList<FreeMarkerResultSet>();

		// Seeds the template model with the request parameters and the page info.
		Map<String, Object> root = new StringHashMap<Object>(
				(Map<String, Object>) cxt.getParams(), true);
		root.put("pageInfo", pageInfo);

		String contentType = cxt.getQueryParam("content-type");
		if (StringUtil.isNull(contentType)) {
			contentType = "text/plain";
		}

		String encoding = cxt.getQueryParam("encoding");
		if (StringUtil.isNull(encoding)) {
			encoding = "UTF-8";
		}
		String format = cxt.getQueryParam("format");
		if (StringUtil.isNull(format)) {
			format = "json";
		}
		formatLocal.set(format);

		Writer out = null;
		StringWriter sOut = null;

		HttpServletResponse resp = (HttpServletResponse) cxt
				.get("_Sunrise_Response");
		if (resp != null) {
			resp.setContentType(contentType);
			resp.setCharacterEncoding(encoding);
			out = resp.getWriter();
		} else {
			out = (Writer) cxt.get("_Sunrise_Writer");
			if (out == null) {
				sOut = new StringWriter();
				out = new PrintWriter(sOut);
			}
		}
		// A single connection serves every statement in order, so later statements see earlier
		// updates made on it.
		Connection con = DBManager.getConnection();
		QueryRunner.QueryParams qParam = new QueryRunner.QueryParams();
		// 结果集不关闭，由模版关闭
		qParam.setAutoCloseRS(false);
		// Statement不关闭，由连接关闭时关闭或模版close()方法关闭
		qParam.setAutoCloseStmt(false);
		// Keeps result sets and statements open for the template; cleared in finally whatever
		// happens.
		QueryRunner.setQueryParams(qParam);
		int rsIdx = 0;
		int uIdx = 0;
		try {
			int lastIndex = 0;
			int paramCount = 0;
			for (int i = 0; i < sqls.length; i++) {
				if (StringUtil.isNull(sqls[i])) {
					continue;
				}
				// Parameters are sliced in order: for "update t set a=? where b=?;select * from u
				// where c=?" with [p1,p2,p3], the update gets p1,p2 and the select gets p3.
				// System.arraycopy throws if the parameters run out.
				paramCount = getParamCount(sqls[i]);
				Object[] params = new Object[paramCount];
				System.arraycopy(info.getParams(), lastIndex, params, 0,
						paramCount);

				boolean paging = false;
				for (int j = 0; j < pagingIndex.length; j++) {
					// Compares against the raw split index, so skipped empty parts still count
					// toward the position.
					if (pagingIndex[j] != null && (i + 1 == pagingIndex[j])) {
						paging = true;
						break;
					}
				}

				String sql = sqls[i].trim();
				if (sql.toUpperCase().startsWith("SELECT")
						|| sql.toUpperCase().startsWith("WITH")) {// 多语句不以分号结束
					FreeMarkerResultSet frs = null;
					if (paging)
						frs = PageHelper.queryPage(con, sql, pageInfo, params,
								SELECT_HANDLER);
					else {
						frs = QueryRunner.queryResultSet(con, sql, params,
								SELECT_HANDLER);
					}

					rsList.add(frs);
					// Selects and calls share one counter: select; update; call gives resultSet_0,
					// updateResult_0, resultSet_1.
					root.put("resultSet_" + rsIdx, frs);
					rsIdx++;
				} else if (StringUtil.matchPattern(sql, callPattern)) {
					FreeMarkerResultSet frs = QueryRunner.call(con, sql, params,
							CALL_HANDLER);
					rsList.add(frs);
					root.put("resultSet_" + rsIdx, frs);
					rsIdx++;
				} else {
					// Updates keep their own counter, independent of result sets.
					root.put("updateResult_" + uIdx++, QueryRunner.update(con,
							sql, params));
				}

				lastIndex += paramCount;
			}
			root.put("resultSets", rsList);
			root.put("_cxt", cxt);
			// Request parameters go in last, so one named like a result key replaces that key in
			// the model.
			root.putAll(cxt.getParams());

			// 用模板输出全部结果
			new FreemarkerResultProcessor(root, cxt).process(out);
			// Returns text only when output went to the local buffer; with a response or context
			// writer, the output is already written there.
			return sOut != null ? sOut.toString() : null;
		} finally {
			QueryRunner.setQueryParams(null);
			if (con != null) {
				DBManager.close(con);
			}
		}
	}

	/**
	 * 获取sql中占位符的个数
	 */
	private int getParamCount(String sql) {
		// Each single quote toggles quoted state, and only '?' outside quotes counts: "a=? and c
		// like '%?%'" gives 1.
		int count = 0;
		char[] chars = sql.toCharArray();
		boolean inQuote = false;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\'') {
				inQuote = !inQuote;
			} else if (chars[i] == '?' && !inQuote) {
				count++;
			}
		}
		return count;
	}

	public static void main(String[] args) throws Exception {
	}
}
