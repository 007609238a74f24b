/*
 * Writes a paged query result as one JSON document: a success header, then a body holding page
 * counters, column names, one object per record and an optional totals object. Like the FreeMarker
 * handler, it uses either a fixed context or the one PageListExecutor bound to the current thread.
 * It calls back into that executor to build per-column formats and to convert each cell to text.
 * Output goes to the response writer when a response is present; otherwise it is collected in a
 * string and returned.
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
 * 
 * <h3>PageListJSonHandler</h3>
 */
class PageListJSonHandler implements ResultSetHandler {

	private QueryContext cxt;
	
	private boolean flag = false;
	
	public PageListJSonHandler() {
		flag = false;
	}
	
	public PageListJSonHandler(QueryContext cxt) {
		this.cxt = cxt;
		flag = true;
	}

	@Override
	public Object handle(ResultSet rs) throws Exception {
		
		QueryContext cxt = this.cxt;
		if (!flag) {
			cxt = PageListExecutor.getContext();
		}
		
		// The executor that supplies initColumnFormats and convert, looked up in the context by
		// its class.
		PageListExecutor executor = (PageListExecutor)cxt.get(PageListExecutor.class);
		
		Writer out = null;
		
		PageInfo pageInfo = (PageInfo)cxt.get("_Sunrise_PageInfo");
		
		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
		if (resp != null) {
			resp.setContentType("text/plain");
			out = resp.getWriter();
		}
		if (out == null) {
			out = new StringWriter();
		}
		
		ResultSetMetaData rsmd = rs.getMetaData();
		
		/*
		 * 再次initFormat
		 */
		executor.initColumnFormats(rsmd);
		
		String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
		out.write(temp);
		temp = "\"body\":";
		out.write(temp);
		
		out.write("{");
		
		// Requires the page info that bind stores; values are written as JSON strings, e.g.
		// "page":"2","total":"5","records":"42", where total is the page count and records the row
		// count.
		out.write("\"page\":\""+pageInfo.getPage()+"\",");
		out.write("\"total\":\""+pageInfo.getPageCount()+"\",");
		out.write("\"records\":\""+pageInfo.getTotalCount()+"\",");
		/*
		 * 开始输出数据
		 */
		
		int colCount = rsmd.getColumnCount();
		
		cxt.getQuery();
		
		String idCol = cxt.getQueryParam("id");
		
		String listCols = (String)cxt.getParams().get("list-cols");
		if (StringUtil.isNull(listCols)) {
			listCols = cxt.getQueryParam("list-cols");
		}
		
		/*
		 * 如果指定了输出的列，则 cols为非空列表。
		 */
		String[] cols = StringUtil.isNull(listCols) ? null : listCols.split(",");
		
		/*
		 * 主键所在的列索引
		 */
		int idColIndex = 1;
		// The row id comes from the column named by the query's id parameter, matched
		// case-insensitively; when no column matches, the first column is used.
		for (int i=1;i<=colCount;i++) {
			String colName = rsmd.getColumnName(i);
			if (colName.equalsIgnoreCase(idCol)) {
				idColIndex = i;
				break;
			}
		}
		
		/*
		 * 输出的列索引
		 */
		Map<String, Integer> listColsIndex = new StringHashMap<Integer>(true);
		// Without list-cols, every result column is listed in result order. With it, the requested
		// names are listed as given, and each trimmed name that matches a result column is mapped
		// to that column's index for the row loop.
		out.write("\"colName\":[");
		if (cols == null || cols.length==0) {
			for (int i=0;i<colCount;i++) {
				if (i>0){
					out.write(",");
				}
				out.write("\""+StringUtil.escape(rsmd.getColumnName(i+1))+"\"");
			}
		}else {
			for (int i=0;i<cols.length;i++) {
				if (i>0){
					out.write(",");
				}
				out.write("\""+StringUtil.escape(cols[i])+"\"");
				for (int j=1;j<=rsmd.getColumnCount();j++) {
					if (cols[i].trim().equalsIgnoreCase(rsmd.getColumnName(j))) {
						listColsIndex.put(cols[i].trim(), new Integer(j));
						break;
					}
				}
			}
		}
		out.write("],");
		
		out.write("\"rows\":[");
		int index = 0;
		while(rs.next()) {
			if (index>0){
				out.write(",");
			}
			out.write("{");
			out.write("\"id\":\"" +
					StringUtil.escape(executor.convert(idColIndex, rsmd.getColumnType(idColIndex), rs)) +
					"\",\"cell\":[");
			
			int cindex = 0;
			/*
			 * 输出哪列
			 */
			if (cols == null || cols.length==0) {
				for (int i=1;i<=colCount;i++) {
					if (cindex>0){
						out.write(",");
					}
					out.write("\""+StringUtil.escape(executor.convert(i, rsmd.getColumnType(i), rs))+"\"");
					cindex++;
				}
			}else {
				for (String colKey:cols) {
					if (cindex>0){
						out.write(",");
					}
					Integer colIdx = listColsIndex.get(colKey.trim());
					// A requested name that matches no result column fails only here, so the error
					// appears once a row is written; an empty result still yields "rows":[].
					if (colIdx == null) {
						throw new Exception("未定义列 "+colKey);
					}
					out.write("\""+StringUtil.escape(executor.convert(colIdx.intValue(), rsmd.getColumnType(colIdx), rs))+"\"");
					cindex++;
				}
			}
			
			out.write("]");
			out.write("}");
			index++;
		}
		out.write("]");
		
		/*
		 * 增加一个总计行
		 */
		String sumSql = cxt.getQueryParam("sumSql");
		// sumSql is resolved through the query config like a normal statement and run as a
		// separate query. Each column becomes a lowercase key in "userdata", nulls become "0", and
		// any further rows append more keys. E.g. columns AMT, QTY with the row (10, null) give
		// ,"userdata":{"amt":"10","qty":"0"}.
		if (!StringUtil.isNull(sumSql)) {
			sumSql = sumSql.trim();
			Query query = new Query();
			query.setStmt(sumSql);
			SqlInfo sqlInfo = cxt.getConfig().getSqlInfo(query, cxt);
			final String tmpSql = sqlInfo.getSql().trim();
			String userData = QueryRunner.queryResultSet(tmpSql, sqlInfo.getParams(), new ResultSetHandler<String>(){

				@Override
				public String handle(ResultSet rs) throws Exception {
					ResultSetMetaData rsmd = rs.getMetaData();
					String tempUserData = ",\"userdata\":{";
					while(rs.next()){						
						for (int i=0;i<rsmd.getColumnCount();i++) {
							if (i>0 || !tempUserData.endsWith("{")){
								tempUserData += ",";
							}
							String value = rs.getString(i+1)==null?"0":rs.getString(i+1);
							tempUserData += "\""+rsmd.getColumnName(i+1).toLowerCase()+"\":\""+StringUtil.escape(value)+"\"";
						}						
					}
					tempUserData += "}";
					return tempUserData;
				}				
			});
			out.write(userData);	
		}
		// Closes the body object and then the outer document.
		out.write("}");
		out.write("}");
		
		return out != null && out instanceof StringWriter ? ((StringWriter)out).toString() : null;
	}
}
