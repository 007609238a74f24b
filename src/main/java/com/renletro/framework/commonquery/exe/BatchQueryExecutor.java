/*
 * Runs a semicolon-separated batch of statements on one connection and renders all of their
 * results through a FreeMarker template. Each piece is sorted by its text. SELECT or WITH pieces
 * become FreeMarkerResultSet objects, which may be paged. Pieces shaped like {call ...} run as
 * procedure calls, and anything else runs as an update whose count is stored. The shared
 * positional parameter array is used in order, and each piece takes as many values as it has
 * unquoted '?' marks. The output format is set in a thread-local before any statement runs,
 * because the two static handlers read it from there.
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
 * <pre>
 * 把多个查询的结果集以模板方式输出
 * 
 * SELECT 和Call语句均可以
 * 
 * 输出 resultSets 对象，里面包含多个 FreeMarkerResultSet对象
 * 
 * 模板方式输出的数据也会放入上下文，resultSet_0,resultSet_1...
 * 
 * ;分割表示多个SQL依次执行
 * 参数 pagingIndex 可指定多个语句序号(从1开始，逗号分隔)，这些语句使用分页对象pageInfo分页查询
 * 参数 format 默认为json
 * </pre>
 * 
 * 
 */
public class BatchQueryExecutor implements IQueryExecutor {
    /**
     * Wraps the statement's current result set, or returns null when the call produced none; it
     * reads the format from formatLocal, so it depends on execute having set it on the same
     * thread.
     */
    private static class CallResultSetHandler implements
	    CallResultHandler<FreeMarkerResultSet> {

	public FreeMarkerResultSet handle(CallableStatement cs) throws Exception {
	    String format = formatLocal.get();

	    // The second constructor argument is true only when the format is "json", in any letter
	    // case.
	    return cs.getResultSet() == null ? null : new FreeMarkerResultSet(cs
		    .getResultSet(), "json".equalsIgnoreCase(format));

	}
    }

    private static class SelectResultSetHandler implements
	    ResultSetHandler<FreeMarkerResultSet> {
	/**
	 * Wraps a SELECT result and takes the same json flag from formatLocal.
	 */
	public FreeMarkerResultSet handle(ResultSet rs) throws Exception {
	    String format = formatLocal.get();
	    return new FreeMarkerResultSet(rs, "json"
		    .equalsIgnoreCase(format));
	}
    }

    /**
     * Matches a JDBC call escape: an opening brace, optional whitespace, the word call in any
     * letter case, at least one whitespace character, then any text up to the closing brace, e.g.
     * "{ CALL p_stat(?, ?) }".
     */
    private static String callPattern = "\\{(\r|\n|\\s)*(c|C)(a|A)(l|L){2,2}(\r|\n|\\s)+[^\\}]*\\}";

    /**
     * One shared handler instance serves every thread, so per-request data reaches it only through
     * formatLocal.
     */
    private static SelectResultSetHandler SELECT_HANDLER = new SelectResultSetHandler();
    private static CallResultSetHandler CALL_HANDLER = new CallResultSetHandler();

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Carries the request's format into the handlers, which are invoked from inside QueryRunner
     * and PageHelper and therefore cannot receive it as an argument.
     */
    private static final ThreadLocal<String> formatLocal = new ThreadLocal<String>();

    public String getName() {
	return "batchquery";
    }

    public Object execute(SqlInfo info, QueryContext cxt) throws Exception {

	String[] sqls = info.getSql().split(";");
	cxt.getQuery();
	PageInfo pageInfo = (PageInfo) cxt.get("_Sunrise_PageInfo");
	String pagingIndexStr = cxt.getQueryParam("pagingIndex");
	// Entries are 1-based positions in the split array, e.g. "1,3" pages the first and third
	// pieces; null entries are skipped in the loop below.
	Integer[] pagingIndex = StringUtil.getIntArray(pagingIndexStr, ",");

	List<FreeMarkerResultSet> rsList = new ArrayList<FreeMarkerResultSet>();
	Map<String, Object> root = new StringHashMap<Object>(cxt.getParams(),
		true);// merge请求参数和上下文参数

	root.put("pageInfo", pageInfo);

	/*
	 * 输出格式处理
	 */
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

	// Must happen before the first query, because the handlers read the format while each
	// statement executes.
	formatLocal.set(format);

	Writer out = null;
	StringWriter sOut = null;
	HttpServletResponse resp = (HttpServletResponse) cxt
		.get("_Sunrise_Response");

	// Output goes to the response when present, otherwise to a writer stored in the context, and
	// failing both to an in-memory writer whose text becomes the return value.
	if (resp != null) {
	    resp.setContentType(contentType);
	    resp.setCharacterEncoding(encoding);
	    out = resp.getWriter();
	} else {
	    out = (Writer) cxt.get("_Sunrise_Writer");
	    if (out == null) {
		// 如果未指定写入对象，就输出字符串
		sOut = new StringWriter();
		out = new PrintWriter(sOut);
	    }
	}

	// <<<<<<<<<<<<<<<<<<<<<<< 开始实际查询
	Connection con = DBManager.getConnection();
	QueryRunner.QueryParams qParam = new QueryRunner.QueryParams();
	// These flags tell QueryRunner not to close result sets and statements after each call; they
	// are installed for this thread only and removed in finally.
	qParam.setAutoCloseRS(false);
	qParam.setAutoCloseStmt(false);
	QueryRunner.setQueryParams(qParam);

	// rsIdx counts only query and call pieces and uIdx counts only updates, so the pieces SELECT;
	// UPDATE; SELECT produce resultSet_0, updateResult_0 and resultSet_1.
	int rsIdx = 0;// 结果集索引号
	int uIdx = 0;// 更新索引号
	try {
	    int lastIndex = 0;
	    int paramCount = 0;
	    for (int i = 0; i < sqls.length; i++) {
		if (StringUtil.isNull(sqls[i])) {
		    continue;
		}
		// With params [a, b, c] and pieces holding 2 and 1 marks, the first piece gets a,b
		// (lastIndex goes 0 to 2) and the second piece gets c.
		paramCount = BatchSqlExecutor.getParamCount(sqls[i]);
		Object[] params = new Object[paramCount];
		System.arraycopy(info.getParams(), lastIndex, params, 0,
			paramCount);
		boolean paging = false;
		for (int j = 0; j < pagingIndex.length; j++) {
		    // i is 0-based and counts skipped blank pieces too, hence the i + 1 comparison against
		    // the 1-based positions.
		    if (pagingIndex[j] != null && i + 1 == pagingIndex[j]) {
			paging = true;
			break;
		    }
		}
		String sql = sqls[i].trim();

		// The test runs on the trimmed, upper-cased text, so any piece that starts with SELECT or
		// WITH is treated as a query.
		if (sql.toUpperCase().startsWith("SELECT")
			|| sql.toUpperCase().startsWith("WITH")) {// 查询
		    FreeMarkerResultSet frs = null;
		    if (paging) {
			// Paging uses the PageInfo taken from the context, which is also exposed to the
			// template as pageInfo.
			frs = PageHelper.queryPage(con, sql, pageInfo, params,
				SELECT_HANDLER);
		    } else {
			frs = QueryRunner.queryResultSet(con, sql, params,
				SELECT_HANDLER);
		    }
		    rsList.add(frs);// 加入集合
		    root.put(new StringBuilder("resultSet_").append(rsIdx)
			    .toString(), frs);// 资源名以原始定义

		    rsIdx++;
		} else if (StringUtil.matchPattern(sql, callPattern)) {
		    // 执行存储过程结果集
		    FreeMarkerResultSet frs = QueryRunner.call(con, sql, params,
			    CALL_HANDLER);
		    rsList.add(frs);
		    root.put(new StringBuilder("resultSet_").append(rsIdx)
			    .toString(), frs);

		    rsIdx++;
		} else {
		    // 其他语句按更新执行
		    root.put(new StringBuilder("updateResult_").append(uIdx++)
			    .toString(), QueryRunner.update(con, sql, params));
		}

		lastIndex += paramCount;
	    }

	    root.put("resultSets", rsList);
	    root.put("_cxt", cxt);
	    // This runs after the results are put, so a request parameter named resultSets, _cxt or
	    // resultSet_0 replaces the value stored under that key.
	    root.putAll(cxt.getParams());

	    // Rendering happens before finally closes the connection.
	    new FreemarkerResultProcessor(root, cxt).process(out);
	    // Text is returned only for the in-memory writer; otherwise the output has already gone to
	    // the response or to the context writer.
	    if (sOut != null) {
		return sOut.toString();
	    } else {
		return null;
	    }
	} finally {
	    // Removes this thread's settings so they do not carry over to later queries on a reused
	    // thread.
	    QueryRunner.setQueryParams(null); // remove queryParams
	    if (con != null) {
		DBManager.close(con);
	    }

	}

    }

    public static void main(String[] args) throws Exception {
	String sql = "\nselect rssb.calc_date  as calc_date,  \n\nsboa.name as areaName,  \n\nsbsp.name as name,  \n\nrssb.balance_qty as balance_qty,  \n\nsbct.name as get_card_plan     \n  ";
    }
}
