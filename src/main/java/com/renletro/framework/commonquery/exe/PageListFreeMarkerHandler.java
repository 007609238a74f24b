/*
 * Renders a query result through a FreeMarker template and writes it to the HTTP response, a
 * writer held in the context, or a string that it returns. The template sees the call parameters,
 * pageInfo and a FreeMarkerResultSet wrapping the rows. In the default "json" format the template
 * output is placed inside a header/body JSON envelope.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.FreeMarkerResultSet;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.Constants;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.module.ModuleConfig;
import com.renletro.utils.PageInfo;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class PageListFreeMarkerHandler implements ResultSetHandler {

	/**
	 * With the no-argument constructor flag stays false, and handle reads the context from
	 * PageListExecutor's thread-local.
	 */
	private QueryContext cxt = null;
	private boolean flag = false;
	
	public PageListFreeMarkerHandler(){
		flag = false;
	}
	
	public PageListFreeMarkerHandler(QueryContext cxt){
		this.cxt = cxt;
		flag = true;
	}
	
	@SuppressWarnings("unchecked")
	public Object handle(ResultSet rs) throws Exception {
		QueryContext cxt = this.cxt;
		if(!flag)
			cxt = PageListExecutor.getContext();
		Writer out = null;

		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");		
		// With a response, content type and encoding come from the query configuration, defaulting
		// to text/plain and UTF-8.
		if(resp != null){
			String contentType = cxt.getQueryParam("content-type");
			if(StringUtil.isNull(contentType))
				contentType = "text/plain";
			
			String encoding = cxt.getQueryParam("encoding");
			if(StringUtil.isNull(encoding))
				encoding = "UTF-8";
			
            resp.setContentType(contentType);
            resp.setCharacterEncoding(encoding);
            out = resp.getWriter();
		}else{
			out = (Writer)cxt.get("_Sunrise_Writer");
		}	
		
		// With neither a response nor a _Sunrise_Writer, output is collected in a StringWriter and
		// returned as a string.
		if(out == null){
			out = new StringWriter();
		}
		String format = cxt.getQueryParam("format");
		String templatetype = String.valueOf(cxt.getParams().get("_template_type")) ;
		if(StringUtil.isNull(templatetype)){
			templatetype=cxt.getQueryParam("template-type");
		}
		if(StringUtil.isNull(format)){
			format = "json";
		}
		
		PageInfo pageInfo = (PageInfo)cxt.get("_Sunrise_PageInfo");
		// The template root starts as a copy of the call parameters, and pageInfo and resultSet
		// are added on top.
		Map<String,Object> root = new StringHashMap<>(cxt.getParams(),true);
		root.put("pageInfo",pageInfo);
		root.put("resultSet",new FreeMarkerResultSet(rs,"json".equalsIgnoreCase(format)));
		
		// An "ftl" call parameter names which query setting holds the template path; without it
		// the query's own "ftl" setting is the path.
		String templateFilePath = (String)cxt.getParams().get("ftl");
		if(StringUtil.isNull(templateFilePath)){
			templateFilePath=cxt.getQueryParam("ftl");
		}else{
			templateFilePath = cxt.getQueryParam(templateFilePath);
		}
		
		String templateFile = "";

		if(StringUtil.isNull(templateFilePath))
			throw new Exception("ftl 类型的输出必需指定 模板文件");

		// 以 ! 开头的路径为模块路径
		if(templateFilePath.trim().indexOf("!") == 0){
			// A path starting with "!" is a module path; any other path is taken relative to
			// WEB-INF under the web root.
			templateFile = ModuleConfig.convertPath(templateFilePath);

		}else{
			templateFile = Constants.getWebRoot()+"/WEB-INF/"+templateFilePath;
		}
		
		if(StringUtil.isNull(templateFile))
			throw new Exception("ftl 类型的输出必需指定 模板文件");
		
		
		File file = new File(templateFile);
		// If that file is missing, the path text is used as the name of a query setting whose
		// value is the template file.
		if( !file.exists() || !file.isFile()){
			templateFile = cxt.getQueryParam(templateFilePath);
		}
		if(StringUtil.isNull(templateFile))
			throw new Exception("无法找到模板文件 ["+templateFilePath+"]");
		
		file = new File(templateFile);
		if( !file.exists() || !file.isFile())
			throw new Exception("无法找到模板文件 ["+templateFile+"]");
		// Writes {"header":{...},"body": before the template output, and the closing brace follows
		// it.
		if("json".equalsIgnoreCase(format)){
			String temp = new StringBuilder("{\"header\":")
			.append("{\"code\":\"0\"")
			.append(",\"message\":\"success\"")
			.append(",\"isAlert\":\"false\"}")
			.append(",").toString();
			out.write(temp);
			temp = new StringBuilder("\"body\":").toString();
			out.write(temp);
		}
		if("res".equalsIgnoreCase(templatetype)){
			FreeMarkerUtil.processWithResource(templateFile,root,out);
		}else{
			FreeMarkerUtil.processWithFile(templateFile, root, out);
		}
		
		if("json".equalsIgnoreCase(format)){
			out.write("}");			
		}
		
		// Only output collected in a StringWriter is returned; output written to a response or a
		// given writer returns null.
		return out != null && out instanceof StringWriter ? out.toString() : null;
	}

}
