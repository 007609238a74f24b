/*
 * Turns a JDBC result set into text through the FreeMarker template named in the "template" query
 * param. handle first picks a writer: the servlet response, then a writer stored in the context,
 * else a new StringWriter. It builds a model of the request params, page info and a wrapped result
 * set. For json format it surrounds the output with a fixed header/body envelope, and it returns
 * the rendered text only when that text went to a new StringWriter, otherwise null.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.FreeMarkerResultSet;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.utils.PageInfo;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class RamFreeMarkerHandler implements ResultSetHandler{
	private QueryContext cxt;
	
	/**
	 * False when built with no context; handle then fetches the context from PageListExecutor on
	 * each call.
	 */
	private boolean flag = false;
	
	public RamFreeMarkerHandler(){
		this.flag = false;
	}
	
	public RamFreeMarkerHandler(QueryContext cxt){
		this.cxt = cxt;
		this.flag = true;
	}
	
	public Object handle(ResultSet rs) throws Exception{
		QueryContext cxt = this.cxt;
		if(!this.flag){
			cxt = PageListExecutor.getContext();
		}
		Writer out = null;
		// Content type and encoding default to text/plain and UTF-8 and are set before getWriter,
		// since the servlet API ignores a character encoding set after the writer is obtained.
		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
		if(resp != null){
			String contentType = cxt.getQueryParam("content-type");
			if(StringUtil.isNull(contentType)){
				contentType = "text/plain";
			}
			String encoding = cxt.getQueryParam("encoding");
			if(StringUtil.isNull(encoding)){
				encoding = "UTF-8";
			}
			resp.setContentType(contentType);//text/plain
			resp.setCharacterEncoding(encoding);
			out = resp.getWriter();
		}
		else{
			out = (Writer)cxt.get("_Sunrise_Writer");
		}
		if(out == null)	out = new StringWriter();
		String format = cxt.getQueryParam("format");//json
		String templatetype = String.valueOf(cxt.getParams().get("_template_type"));
		if(StringUtil.isNull(templatetype)) templatetype = cxt.getQueryParam("template-type");
		if(StringUtil.isNull(format)){
			format = "json";	//默认格式为json
		}
		PageInfo pageInfo = (PageInfo)cxt.get("_Sunrise_PageInfo");
		Map<String, Object> root = new com.renletro.foundation.utils.StringHashMap<Object>(cxt.getParams(), true);
		root.put("pageInfo", pageInfo);
		root.put("resultSet", new FreeMarkerResultSet(rs, "json".equalsIgnoreCase(format)));
		String template = cxt.getQueryParam("template");
		// Format defaults to json, and the json test is also passed as the flag to
		// FreeMarkerResultSet; the template output becomes the value of "body".
		if("json".equalsIgnoreCase(format)){
			String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
			out.write(temp);
			temp = "\"body\":";
			out.write(temp);
		}
		FreeMarkerUtil.process(template, root, out);
		if("json".equalsIgnoreCase(format)){
			out.write("}");
		}
		return (out != null && out instanceof StringWriter) ? out.toString() : null;
	}
}
