/*
 * Reads only the first row of the query as a column map, empty when there are no rows. In the
 * default json format it writes a success header and the row as a JSON body to the response, the
 * context writer or a returned string. Any other format returns the map itself.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.ResultSetUtil;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 只查询一行数据，返回<code>Map</code>变量
 *
 * json格式时输出的样式为
 * {"header":{...},"body":{"field1":"value1",...,"fieldn":"valuen"}}
 *
 */
public class FormMapExecutor implements IQueryExecutor {
	
	
	
	public FormMapExecutor() {
	}

	public String getName() {
		return "form_map";
	}

	public Object execute(final SqlInfo info, final QueryContext cxt) throws Exception {
		return QueryRunner.queryResultSet(info.getSql(), 
				info.getParams(), new ResultSetHandler() {
					public Object handle(ResultSet rs) throws Exception {
						Map<String, Object> data = null;
						ResultSetUtil rsu = new ResultSetUtil(rs);
						// Rows after the first are ignored.
						if (rs.next()) {
							data = rsu.getRowMap();
						} else {
							//一条也未查询到
							data = new HashMap<String, Object>();
						}
						//是否以json格式返回
						String format = cxt.getQueryParam("format");
						// A missing format means json.
						if (StringUtil.isNull(format)) {
							format = "json";
						}
						if ("json".equalsIgnoreCase(format)) {
							Writer out = null;
							HttpServletResponse resp = (HttpServletResponse) cxt
									.get("_Sunrise_Response");
							if (resp != null) {
								String contentType = cxt
										.getQueryParam("content-type");
								if (StringUtil.isNull(contentType)) {
									contentType = "text/plain";
								}
		
								String encoding = cxt.getQueryParam("encoding");
								if (StringUtil.isNull(encoding)) {
									encoding = "UTF-8";
								}
								resp.setContentType(contentType);
								resp.setCharacterEncoding(encoding);
								out = resp.getWriter();
							} else {
								out = (Writer)cxt.get("_Sunrise_Writer");
							}
							// With no response or context writer, the JSON is built in a string
							// and returned.
							if (out == null) {
								out = new StringWriter();
							}
							out.write("{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},");
							out.write("\"body\":{");
							Iterator<Map.Entry<String, Object>> entries = data.entrySet().iterator();
							while (entries.hasNext()) {
								Map.Entry<String, Object> e = entries.next();
								// Every value is written as an escaped string: row {id=1, name=a}
								// gives "body":{"id": "1","name": "a"}, in map iteration order.
								out.write("\"" + e.getKey() + "\": \""
										+ StringUtil.escape(StringUtil.valueOf(e.getValue()))+ "\"");
								if (entries.hasNext()) {
									out.write(",");
								}
							}
							out.write("}}");
							return (out instanceof StringWriter) ?
									((StringWriter)out).toString() : null;
						}
						// Non-JSON formats hand back the map for the caller to render.
						return data;
					}
				});
	}
}
