/*
 * Runs a form query that reads only the first row as a column map, and either returns that map or
 * renders it through a FreeMarker template. It is registered as form_map. The _result parameter,
 * or else the query's configured result type, decides: empty or ftl renders, and any other value
 * returns the map. Rendering uses the same template choice and writer choice as form_data, and
 * adds the JSON envelope when the format parameter is json or absent.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.ResultSetUtil;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class FormMapExecutor implements IQueryExecutor{

	public String getName() {
		return "form_map";
	}

	public Object execute(SqlInfo info, final QueryContext cxt) throws Exception {
		
		// The context parameter overrides the query definition's result type.
		String resultType = (String)cxt.getParam("_result");
		if (StringUtil.isNull(resultType)) resultType = cxt.getQuery().getResult();

		final String templateType;
		final String templateFile;
		
		if (StringUtil.isNull(resultType) || "ftl".equalsIgnoreCase(resultType)){
			String template = (String)cxt.getParams().get("ftl");
			// A template that the request names must lie under WEB-INF, where the template root is.
			if (!StringUtil.isNull(template)) template = FormDataExecutor.templateUnderWebInf(template);
			if (StringUtil.isNull(template)) template = cxt.getQueryParam("ftl");
			if (StringUtil.isNull(template)){
				templateFile = "/com/renletro/framework/commonquery/formData.ftl";
				templateType = "res";
			}else{
				templateType = "file";
				templateFile = template;
			}
		}else{
			// Null template values tell the handler to skip rendering and return the map.
			templateType = null;
			templateFile = null;
		}
		
		return QueryRunner.queryResultSet(info.getSql(), info.getParams(),new ResultSetHandler<Object>() {
			public Object handle(ResultSet rs) throws Exception {

				Map<String, Object> data = null;
				ResultSetUtil rsu = new ResultSetUtil(rs);
				// Rows after the first are not read; an empty result yields an empty map, so a
				// template still renders.
				if (rs.next()){
					data = rsu.getRowMap();
				}else{
					data = new HashMap<String, Object>();
				}
				
				if (templateFile==null){
					return data;
				}
				
				Writer out = null;
				HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
				if (resp != null){
					String contentType = cxt.getQueryParam("content-type");
					if (StringUtil.isNull(contentType)) contentType = "text/plain";
					String encoding = cxt.getQueryParam("encoding");
					if (StringUtil.isNull(encoding)) encoding = "UTF-8";
					resp.setContentType(contentType);
					resp.setCharacterEncoding(encoding);
					out = resp.getWriter();
				}else{
					out = (Writer)cxt.get("_Sunrise_Writer");
				}
				
				if (out==null){
					out = new StringWriter();
				}

				String format = cxt.getQueryParam("format");
				if (StringUtil.isNull(format)) format = "json";

				// The template output becomes the body value inside the header envelope, so it
				// must form a JSON value itself.
				if ("json".equalsIgnoreCase(format)){
					String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
					out.write(temp);
					
					temp = "\"body\":";
					out.write(temp);
				}
				
				if ("res".equalsIgnoreCase(templateType))
					FreeMarkerUtil.processWithResource(templateFile, data, out);
				else
					FreeMarkerUtil.processWithFile(templateFile, data, out);

				if ("json".equalsIgnoreCase(format)){
					out.write("}");
				}
				// Returns the text only when it was buffered; output sent to the response or a
				// context writer returns null.
				if (out instanceof StringWriter){
					return ((StringWriter)out).toString();
				}else{
					return null;
				}
			}
			
		});
		
	}
	
	
	
}
