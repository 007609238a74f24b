/*
 * Renders a query result through a FreeMarker template and writes it to the HTTP response, to a
 * writer from the query context, or to a string returned to the caller. The context is either
 * fixed by the constructor or, for the shared no-arg instance, taken from PageListExecutor's
 * thread-local, so the executor must bind it before the query runs. The template model is built
 * from the request parameters, the page info and a wrapped result set. With the default json
 * format, the rendered output becomes the body of a fixed success envelope.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.FreeMarkerResultSet;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.Constants;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.utils.PageInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 
 * <h3>PageListFreeMarkerHandler</h3>
 */
public class PageListFreeMarkerHandler implements ResultSetHandler {
	
	private QueryContext cxt = null;
	
	/**
	 * true when built with a fixed context. The no-arg shared instance instead takes the thread's
	 * context on each handle call and keeps it local to that call.
	 */
	private boolean flag = false;
	
	public PageListFreeMarkerHandler() {
		flag = false;
	}
	
	public PageListFreeMarkerHandler(QueryContext cxt) {
		this.cxt = cxt;
		flag = true;
	}

	@Override
	public Object handle(ResultSet rs) throws Exception {
		
		QueryContext cxt = flag ? this.cxt : PageListExecutor.getContext();
		
		Writer out = null;
		
		// When a response is present, its writer takes precedence over any "_Sunrise_Writer";
		// content type and encoding come from the query parameters and default to text/plain and
		// UTF-8.
		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
		if (resp != null) {
			String contentType = cxt.getQueryParam("content-type");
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
		// With neither a response nor a supplied writer, output is buffered here and returned as a
		// string at the end.
		if (out == null) {
			out = new StringWriter();
		}
		
		/*
		 * 格式<br>
		 * json:封装数据放入BODY<br>
		 * 如果为空格式化为json
		 */
		String format = cxt.getQueryParam("format");
		/** 
		 * 模板类型：res 从资源中加载模板，否则从模板文件加载
		 */
		String templatetype = String.valueOf(cxt.getParams().get("_template_type"));  
		if (StringUtil.isNull(templatetype)) {
			templatetype =	cxt.getQueryParam("template-type");
		}
		if (StringUtil.isNull(format)) {
			format = "json";
		}
		
		PageInfo pageInfo = (PageInfo)cxt.get("_Sunrise_PageInfo");
		Map<String, Object> root = new StringHashMap<Object>(cxt.getParams(), true);
		root.put("pageInfo", pageInfo);
		// The wrapper receives a flag that is true only when the format is json.
		root.put("resultSet", new FreeMarkerResultSet(rs, "json".equalsIgnoreCase(format)));
		String templateFilePath =  (String)cxt.getParams().get("ftl");
		if (StringUtil.isNull(templateFilePath)) {
			templateFilePath = cxt.getQueryParam("ftl");
		}
		
		String templateFile = templateFilePath;
		if (StringUtil.isNull(templateFile)) {
			throw new Exception("ftl 类型的输出必需指定 模板文件");
		}
		File baseDir = new File(Constants.getWebRoot()+"/WEB-INF/");
		File file = new File(Constants.getWebRoot()+"/WEB-INF/", templateFile);
		// If the ftl value does not name an existing file under WEB-INF, it is used as the name of
		// a query parameter whose value is the template path; e.g. ftl=listTpl with query
		// parameter listTpl=tpl/list.ftl resolves to WEB-INF/tpl/list.ftl.
		if (!isTemplateFile(baseDir, file)) {
			templateFile = cxt.getQueryParam(templateFilePath);
		}
		
		if (StringUtil.isNull(templateFile)) {
			throw new Exception("无法找到模板文件 ["+templateFilePath+"]");
		}
		
		file = new File(Constants.getWebRoot()+"/WEB-INF/", templateFile);
		if (!isTemplateFile(baseDir, file)) {
			throw new Exception("无法找到模板文件 ["+templateFile+"]");
		}
		
		// The template must emit only the body value; this prefix and the brace written after
		// rendering complete the JSON object.
		if ("json".equalsIgnoreCase(format)) {
			String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
			out.write(temp);
			temp = "\"body\":";
			out.write(temp);
		}
		if ("res".equalsIgnoreCase(templatetype)) {
			FreeMarkerUtil.processWithResource(templateFile, root, out);
		}else{
			FreeMarkerUtil.processWithFile(templateFile, root, out);
		}
		if ("json".equalsIgnoreCase(format)) {
			out.write("}");
		}
		
		return out != null && out instanceof StringWriter ? ((StringWriter)out).toString() : null;
	}
	
	/**
	 * Accepts only an existing regular file whose canonical path lies inside baseDir. The trailing
	 * separator stops a sibling such as WEB-INF-old from passing the prefix test, and canonical
	 * resolution makes any path whose ".." segments leave the directory fail.
	 */
	private static boolean isTemplateFile(File baseDir, File file) throws IOException {
		if (!file.exists() || !file.isFile()) {
			return false;
		}
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
}
