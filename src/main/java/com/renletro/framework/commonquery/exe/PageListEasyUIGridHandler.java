/*
 * Renders a JDBC result set as grid JSON text of the form
 * {"header":{...},"body":{"total":...,"rows":[...],"footer":[...]}}. The query context is either
 * given to the constructor or taken from PageListExecutor on each call. Each cell value comes from
 * the executor's convert after initColumnFormats has run on the result metadata, and it is escaped
 * with StringUtil.escape. An optional "list-cols" setting limits and orders the output columns. An
 * optional "sumSql" query adds a footer. Output goes to the response writer, or else into a
 * StringWriter whose text is returned.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.utils.PageInfo;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * <p>Description: list查询格式化封装</p>
 */
public class PageListEasyUIGridHandler implements ResultSetHandler {

	private QueryContext cxt;
	/**
	 * True only when a context was passed in; when false, handle() fetches the context from
	 * PageListExecutor on each call.
	 */
	private boolean flag = false;

	public PageListEasyUIGridHandler() {
		flag = false;
	}

	public PageListEasyUIGridHandler(QueryContext cxt) {
		this.cxt = cxt;
		flag = true;
	}

	@Override
	public Object handle(ResultSet rs) throws Exception {

		QueryContext cxt = this.cxt;
		if (!flag) {
			cxt = PageListExecutor.getContext();
		}

		// The executor is looked up from the context by class, and its column formats must be
		// initialised from this metadata before any convert call.
		PageListExecutor executor = cxt.get(PageListExecutor.class);
		Writer out = null;

		PageInfo pageInfo = (PageInfo) cxt.get("_Sunrise_PageInfo");
		if (pageInfo == null) {
			pageInfo = new PageInfo();
		}
		HttpServletResponse resp = (HttpServletResponse) cxt.get("_Sunrise_Response");
		if (resp != null) {
			resp.setContentType("text/plain");
			out = resp.getWriter();
		}
		// Without a response, the JSON is collected in memory and returned as a String at the end.
		if (out == null) {
			out = new StringWriter();
		}

		ResultSetMetaData rsmd = rs.getMetaData();
		executor.initColumnFormats(rsmd);

		// 写Header
		String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
		out.write(temp);

		// 写Body
		temp = "\"body\":";
		out.write(temp);

		// body开始标记
		out.write("{");

		// The total comes from the PageInfo in the context, not from the rows written, and it is
		// emitted as a quoted string.
		out.write("\"total\":\"" + pageInfo.getTotalCount() + "\",");

		int colCount = rsmd.getColumnCount();

		// 配置了 list-cols 时只输出指定的列
		String listCols = (String) cxt.getParams().get("list-cols");
		if (StringUtil.isNull(listCols)) {
			listCols = cxt.getQueryParam("list-cols");
		}
		String[] cols = StringUtil.isNull(listCols) ? null : listCols.split(",");
		// This maps each trimmed list-cols name to the 1-based index of the first column whose
		// label, or name when the label is empty, equals it ignoring case.
		Map<String, Integer> listColsIndex = new StringHashMap<Integer>(true);
		if (cols != null && cols.length > 0) {
			for (int i = 0; i < cols.length; i++) {
				for (int j = 1; j <= rsmd.getColumnCount(); j++) {
					String label = rsmd.getColumnLabel(j);
					if (label == null || label.isEmpty()) {
						label = rsmd.getColumnName(j);
					}
					if (cols[i].trim().equalsIgnoreCase(label)) {
						listColsIndex.put(cols[i].trim(), (new Integer(j)));
						break;
					}
				}
			}
		}

		out.write("\"rows\":[");
		int index = 0;
		while (rs.next()) {
			if (index > 0)
				out.write(",");
			out.write("{");

			int cindex = 0;
			if (cols == null || cols.length == 0) {
				for (int k = 1; k <= colCount; k++) {
					String label = rsmd.getColumnLabel(k);
					if (label == null || label.isEmpty()) {
						label = rsmd.getColumnName(k);
					}
					if (cindex > 0) {
						out.write(",");
					}
					// Only the value is escaped; the label is written as it stands.
					out.write("\"" + label + "\":");

					out.write("\""
							+ StringUtil.escape(executor.convert(k, rsmd.getColumnType(k), rs))
							+ "\"");
					cindex++;
				}
			} else {
				for (String c : cols) {
					if (cindex > 0)
						out.write(",");
					Integer colIdx = listColsIndex.get(c.trim());
					if (colIdx == null) {
						// An unmatched list-cols name fails only when a row is written, so an
						// empty result set never raises this exception.
						throw new Exception("未定义列 " + c);
					}

					String label = rsmd.getColumnLabel(colIdx);
					if (label == null || label.isEmpty()) {
						label = rsmd.getColumnName(colIdx);
					}
					out.write("\"" + label + "\":");
					out.write("\""
							+ StringUtil.escape(executor.convert(colIdx, rsmd.getColumnType(colIdx),
									rs)) + "\"");
					cindex++;
				}
			}
			out.write("}");
			index++;
		}
		out.write("]");

		// The footer query is read only from the query configuration; it is wrapped in a Query and
		// resolved through the config into SQL and bind parameters.
		String sumSql = cxt.getQueryParam("sumSql");
		if (!StringUtil.isNull(sumSql)) {
			sumSql = sumSql.trim();

			Query query = new Query();
			query.setStmt(sumSql);
			SqlInfo sqlInfo = cxt.getConfig().getSqlInfo(query, cxt);
			// The SQL runs as configured, with surrounding whitespace trimmed.
			String tmpSql = sqlInfo.getSql().trim();

			String userData = QueryRunner.queryResultSet(tmpSql, sqlInfo.getParams(),
					new ResultSetHandler<String>() {

						@Override
						public String handle(ResultSet rs) throws Exception {

							ResultSetMetaData rsmd = rs.getMetaData();
							// The footer fragment starts with a comma because it follows the rows
							// array inside the body.
							String tempUserData = ",\"footer\":[";
							while (rs.next()) {
								if (!tempUserData.endsWith("["))
									tempUserData += ",";
								tempUserData += "{";

								for (int i = 0; i < rsmd.getColumnCount(); i++) {
									if (i > 0)
										tempUserData += ",";

									String label = rsmd.getColumnLabel(i + 1);
									if (label == null || label.isEmpty()) {
										label = rsmd.getColumnName(i + 1);
									}

									// Footer nulls become "0" and labels are lower-cased, so a
									// null SUM_AMT is written as "sum_amt":"0".
									String r = rs.getString(i + 1) == null ? "0" : rs
											.getString(i + 1);
									tempUserData += "\"" + label.toLowerCase() + "\":\"" + StringUtil.escape(r) + "\"";
								}
								tempUserData += "}";
							}
							tempUserData += "]";

							return tempUserData;
						}
					});
			out.write(userData);
		}
		out.write("}");
		// body结束标记
		out.write("}");

		// The returned value is the JSON text only when it was buffered; when it was written to
		// the response, the result is null.
		return (out != null && out instanceof StringWriter) ? out.toString() : null;
	}
}
