/*
 * Writes a result set as a JSON grid of the form
 * {"header":{...},"body":{"page","total","records","colName","rows","userdata"}}. Column formats
 * are set up on the PageListExecutor held in the context, and its convert then renders every cell.
 * The id column and the list of output columns come from the query configuration. An optional
 * sumSql query adds a userdata object of totals. The output goes to the HTTP response when there
 * is one; otherwise it is collected and returned as a string.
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

class PageListJSonHandler implements ResultSetHandler {
	private QueryContext cxt;
	
	private boolean flag = false;
	
	public PageListJSonHandler(){
		flag = false;
	}
	
	public PageListJSonHandler(QueryContext cxt){
		this.cxt = cxt;
		flag = true;
	}
	
	public Object handle(ResultSet rs) throws Exception {
		QueryContext cxt = this.cxt;
		if(!flag)
			cxt = PageListExecutor.getContext();
		
		// The executor supplies the column formats and the convert method used for every cell
		// below.
		PageListExecutor executor = cxt.get(PageListExecutor.class);
		Writer out = null;
		
		PageInfo pageInfo = (PageInfo)cxt.get("_Sunrise_PageInfo");
		// Without a PageInfo in the context, the page fields are written from a new, empty one.
		if(pageInfo == null){
			pageInfo = new PageInfo();
		}
		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");		
		if(resp != null){
            resp.setContentType("text/plain");
            out = resp.getWriter();
		}
		if(out == null){
			out = new StringWriter();
		}
		
		ResultSetMetaData rsmd = rs.getMetaData();
		// Must run before any convert call; getColumnFormat throws until it has.
		executor.initColumnFormats(rsmd);
		
		String temp = new StringBuilder("{\"header\":")
			.append("{\"code\":\"0\"")
			.append(",\"message\":\"success\"")
			.append(",\"isAlert\":\"false\"}")
			.append(",").toString();
		out.write(temp);
		temp = new StringBuilder("\"body\":").toString();
		out.write(temp);
		
		out.write("{");
		// "total" carries the page count and "records" the row count across all pages.
		out.write(new StringBuilder("\"page\":\"").append(pageInfo.getPage()).append("\",").toString());
		out.write(new StringBuilder("\"total\":\"").append(pageInfo.getPageCount()).append("\",").toString());
		out.write(new StringBuilder("\"records\":\"").append(pageInfo.getTotalCount()).append("\",").toString());
		int colCount = rsmd.getColumnCount();

		cxt.getQuery();
		String idCol = cxt.getQueryParam("id");
		String listCols =(String) cxt.getParams().get("list-cols");
		if(StringUtil.isNull(listCols)){
			listCols=cxt.getQueryParam("list-cols");
		}
		// list-cols, from the call parameters or else the query configuration, is a
		// comma-separated list; when it is empty, every column is written in result-set order.
		String[] cols = StringUtil.isNull(listCols) ? null : listCols.split(",");
		
		// 未找到 id 列时默认使用第一列
		int idColIndex = 1;
		// The id column is the first one whose label, or name when the label is empty, matches the
		// configured id ignoring case; without a match, column 1 is used.
		for(int i = 1 ; i <= colCount ; i++){
			String label = rsmd.getColumnLabel(i);
			
			if(label == null || label.isEmpty())
				label = rsmd.getColumnName(i);
			
			if(label.equalsIgnoreCase(idCol)){
				idColIndex = i;
				break;
			}
		}
		Map<String,Integer> listColsIndex = new StringHashMap<>(true);
		
		out.write("\"colName\":[");
		if(cols == null || cols.length == 0){
			for(int i = 0 ; i < colCount ; i++){
				String label = rsmd.getColumnLabel(i+1);
				if(label == null || label.isEmpty())
					label = rsmd.getColumnName(i+1);
				if( i > 0)
					out.write(",");
				
				out.write(new StringBuilder("\"").append(StringUtil.escape(label)).append("\"").toString());
			}
		}else{
			// Header names are written as given, but each is matched to a column after trimming;
			// for "NAME, AGE" the map gets NAME and AGE with their column indexes.
			for(int i = 0 ; i < cols.length ; i++){
				if( i > 0)
					out.write(",");
				
				out.write(new StringBuilder("\"").append(StringUtil.escape(cols[i])).append("\"").toString());
				for(int j = 1 ; j <= rsmd.getColumnCount() ; j++){
					String label = rsmd.getColumnLabel(j);
					if(label == null || label.isEmpty())
						label = rsmd.getColumnName(j);
					
					if(cols[i].trim().equalsIgnoreCase(label)){
						listColsIndex.put(cols[i].trim(), new Integer(j));
						break;
					}
				}	
			}
		}
		
		out.write("],");
		out.write("\"rows\":[");

		int index = 0;
		
		// Each row becomes {"id":...,"cell":[...]}, with cells in colName order and JSON-escaped.
		while(rs.next()){
			if(index > 0)		
				out.write(",");
			out.write("{");
			out.write(new StringBuilder("\"id\":\"")
				.append(StringUtil.escape(executor.convert(idColIndex, rsmd.getColumnType(idColIndex),rs)))
				.append("\"")
				.append(",\"cell\":[").toString());

			int cindex = 0;
			if(cols == null || cols.length == 0){
				for(int k = 1 ; k <= colCount ; k++){
					if( cindex > 0)
						out.write(",");
					out.write(new StringBuilder("\"").append(StringUtil.escape(executor.convert(k, rsmd.getColumnType(k),rs))).append("\"").toString());
					cindex++;	
				}
			}else{
				for(String c : cols){	
					if( cindex > 0)
						out.write(",");

					// A listed name with no matching column fails here on the first row, so an
					// empty result set never reaches this check.
					Integer colIdx = listColsIndex.get(c.trim());
					if(colIdx == null)
						throw new Exception("未定义列 "+c);

					out.write(new StringBuilder("\"").append(StringUtil.escape(executor.convert(colIdx,rsmd.getColumnType(colIdx), rs))).append("\"").toString());

					cindex++;
				}       
			}
			out.write("]");
			out.write("}");
			index++;
		}
		
		out.write("]");
		
		// 配置了 sumSql 时输出汇总数据 userdata
		String sumSql = cxt.getQueryParam("sumSql");
		// The sumSql text is resolved through the context's config like a query statement, and
		// each column of its result becomes a lowercased key in userdata.
		if(!StringUtil.isNull(sumSql)){
			sumSql = sumSql.trim();
			Query query = new Query();
			query.setStmt(sumSql);
			SqlInfo sqlInfo = cxt.getConfig().getSqlInfo(query, cxt);
			
			String tmpSql = sqlInfo.getSql().trim();
			String userData = QueryRunner.queryResultSet(tmpSql, sqlInfo.getParams(),new ResultSetHandler<String>() {
				public String handle(ResultSet rs) throws Exception {
					String tempUserData = ",\"userdata\":{";
					ResultSetMetaData rsmd = rs.getMetaData();
					while(rs.next()){
						for(int i=0;i<rsmd.getColumnCount();i++){
							if(!tempUserData.endsWith("{"))
								tempUserData+=",";
							
							String label = rsmd.getColumnLabel(i+1);
							if(label == null || label.isEmpty())
								label = rsmd.getColumnName(i+1);
							
							// A NULL total is written as "0".
							String r = rs.getString(i+1)==null?"0":rs.getString(i+1);
							tempUserData += "\""+StringUtil.escape(label.toLowerCase())+"\":\""+ StringUtil.escape(r) +"\"";
						}
					}
					tempUserData += "}";
					return tempUserData;
				}
			});
			
			out.write(userData);
		}
		// Closes the body object and then the outer object opened by the header.
		out.write("}");	
		out.write("}");
		// Returns the JSON text only when it went to a StringWriter; null when it went to the
		// response.
		return out != null && out instanceof StringWriter ? out.toString() : null;
	}

}
