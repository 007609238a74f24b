/*
 * Renders a page of query results as JSON text for a grid: a fixed success header, then a body
 * holding the total count from the context's PageInfo and a rows array. When the query configures
 * sumSql, the body also gets a footer array built from a second query. Column values are converted
 * by the PageListExecutor stored in the context, after it has been given the result metadata.
 * Output goes to the response writer when a response is in the context; otherwise it is collected
 * in a StringWriter and returned as a String.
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
 * JSON导出
 */
public class PageListEasyUIGridHandler implements ResultSetHandler {

	private QueryContext cxt;
	/**
	 * flag records whether a context was supplied to the constructor; when false, handle takes the
	 * context from PageListExecutor at call time.
	 */
	private boolean flag = false;

	public PageListEasyUIGridHandler() {
		this.flag = false;
	}

	public PageListEasyUIGridHandler(QueryContext cxt) {
		this.cxt = cxt;
		this.flag = true;
	}

	@Override
	public Object handle(ResultSet rs) throws Exception {
		QueryContext cxt = this.cxt;
		if (!this.flag) {
			cxt = PageListExecutor.getContext(); // 通过静态方法初始化上下文
		}
		PageListExecutor executor = cxt.get(PageListExecutor.class);

		Writer out = null;
		PageInfo pageInfo = (PageInfo) cxt.get("_Sunrise_PageInfo");
		HttpServletResponse resp = (HttpServletResponse) cxt.get("_Sunrise_Response");
		if (resp != null) {
			resp.setContentType("text/plain");
			out = resp.getWriter();
		}
		if (out == null) {
			out = new StringWriter();
		}
		ResultSetMetaData rsmd = rs.getMetaData();
		executor.initColumnFormats(rsmd);
		String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
		out.write(temp);

		// DataBody数据体
		temp = "\"body\":";
		out.write(temp);
		out.write("{");
		// 写最大条数
		out.write("\"total\":\"" + pageInfo.getTotalCount() + "\",");
		// 查询列的个数
		int colCount = rsmd.getColumnCount(); // 列的个数
		String listCols = (String) cxt.getParams().get("list-cols");
		if (StringUtil.isNull(listCols)) {
			listCols = cxt.getQueryParam("list-cols");
		}
		// list-cols from the request wins over the query configuration; when both are empty, every
		// result column is written under its own name.
		String[] cols = StringUtil.isNull(listCols) ? null : listCols.split(",");

		// Names are stored trimmed. A list-cols entry with no matching result column is left out
		// of the map, which makes the row loop throw on the first row; with no rows, no error is
		// raised.
		Map<String, Integer> listColsIndex = new StringHashMap<Integer>(true); // list-cols中字段所在index
		// 初始化listColsIndex
		if (cols != null && cols.length > 0) {
			for (int i = 0; i < cols.length; i++) {
				for (int j = 1; j <= rsmd.getColumnCount(); j++) {
					if (cols[i].trim().equalsIgnoreCase(rsmd.getColumnName(j))) {
						listColsIndex.put(cols[i].trim(), new Integer(j)); // 将cols[i]所在index放入map中
						break;
					}
				}
			}
		}

		out.write("\"rows\":[");
		int index = 0; // 结果个数
		while (rs.next()) {
			if (index > 0) {
				// 不是第一个{需要,分隔
				out.write(",");
			}
			out.write("{");
			int cindex = 0; // 列个数
			// Every value is escaped and written as a JSON string, so numbers arrive as text such
			// as "12.5".
			if (cols == null || cols.length == 0) { // 未指定list-cols, 使用查询结果字段作为列名
				for (int i = 1; i <= colCount; i++) { // 遍历结果字段
					if (cindex > 0) { // 不是第一个字段
						out.write(",");
					}
					out.write("\"" + StringUtil.escape(rsmd.getColumnName(i)) + "\":");
					out.write("\"" + StringUtil.escape(executor.convert(i, rsmd.getColumnType(i), rs)) + "\"");
					cindex++;
				}
			} else { // 指定list-cols
				for (String colName : cols) {
					if (cindex > 0) { // 不是第一个字段
						out.write(",");
					}
					Integer colIdx = listColsIndex.get(colName.trim()); // 查询index
					if (colIdx == null) {
						throw new Exception("未定义列 " + colName);
					}
					out.write("\"" + StringUtil.escape(rsmd.getColumnName(colIdx)) + "\":");
					out.write("\"" + StringUtil.escape(executor.convert(colIdx, rsmd.getColumnType(colIdx), rs)) + "\"");
					cindex++;
				}
			}
			out.write("}");
			index++;
		}
		out.write("]");
		
		// 是否存在footer汇总数据
		final String sumSql = cxt.getQueryParam("sumSql");
		if(!StringUtil.isNull(sumSql)){
			String sql = sumSql.trim();
			Query query = new Query();
			query.setStmt(sql);
			// sumSql goes through the same config as the main query to produce the SQL and bound
			// parameters for the current context.
			SqlInfo sqlInfo = cxt.getConfig().getSqlInfo(query, cxt);
			String tmpSql = sqlInfo.getSql().trim();
			
			String userData = QueryRunner.queryResultSet(tmpSql, sqlInfo.getParams(), new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws Exception {
					String tempUserData = ",\"footer\":[";
					ResultSetMetaData rsmd = rs.getMetaData();
					while(rs.next()){
						// The footer text starts with ,"footer":[ so a separator is needed only
						// once an object has been appended.
						if(!tempUserData.endsWith("[")){
							tempUserData+=",";
						}
						tempUserData+="{";
						for(int i=0;i<rsmd.getColumnCount();i++){
							if(i>0){
								tempUserData+=",";
							}						
							// A NULL summary value is written as "0" rather than empty.
							String r = rs.getString(i+1)==null?"0":rs.getString(i+1);
							tempUserData+="\""+StringUtil.escape(rsmd.getColumnName(i+1))+"\":\""+StringUtil.escape(r)+"\"";
						}
						tempUserData+="}";
					}
					tempUserData +="]";
					return tempUserData;
				}
			});
			
			out.write(userData);
		}
		out.write("}");
		out.write("}");

		// Returns the JSON text only when it was buffered; with a response, the text has already
		// gone to the client and null is returned.
		return out != null && out instanceof StringWriter ? out.toString() : null;
	}

}
