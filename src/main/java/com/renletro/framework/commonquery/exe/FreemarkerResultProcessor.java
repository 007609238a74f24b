/*
 * Renders a model map with FreeMarker using either a template file (result "ftl") or inline
 * template text from the "template" query parameter. When the format is json, which is the
 * default, it wraps the output in a success header so that the template supplies the body value.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.Constants;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.module.ModuleConfig;

import java.io.File;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class FreemarkerResultProcessor {
	private QueryContext cxt = null;
	private Map root = null;

	/**
	 * Holds the model and context for one process call.
	 */
	FreemarkerResultProcessor(Map root, QueryContext cxt) {
		this.cxt = cxt;
		this.root = root;
	}

	/**
	 * result为ftl时用指定的模板文件输出，否则用template参数的模板内容输出；json格式时加上返回信息头
	 */
	void process(Writer out) throws Exception {
		String format = cxt.getQueryParam("format");
		if (StringUtil.isNull(format)) {
			format = "json";
		}

		String result = cxt.getQuery().getResult();
		// A null writer is replaced by the response writer, which gets the type and encoding
		// defaults, or else by the context writer.
		if (out == null) {
			HttpServletResponse resp = (HttpServletResponse) cxt
			.get("_Sunrise_Response");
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
				out = (Writer) cxt.get("_Sunrise_Writer");
			}
		}

		// The template must produce exactly one JSON value, since the header is written before it
		// and "}" after it.
		if ("json".equalsIgnoreCase(format)) {
			//添加返回信息头
			String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
			out.write(temp);
			temp = "\"body\":";
			out.write(temp);
		}

		if ("ftl".equalsIgnoreCase(result)) {
			// A parameter "ftl" is used as the name of the query parameter that holds the path;
			// without it, the query parameter "ftl" holds the path directly.
			String templateFilePath = (String) cxt.getParams().get("ftl");
			if (StringUtil.isNull(templateFilePath)) {
				templateFilePath = cxt.getQueryParam("ftl");
			} else {
				templateFilePath = cxt.getQueryParam(templateFilePath);
			}
			if (StringUtil.isNull(templateFilePath)) {
				throw new Exception("ftl 类型的输出必需指定 模板文件");
			}
			String templateFile = "";
			// Paths starting with "!" are converted through the module config; others resolve
			// under WEB-INF.
			if (templateFilePath.trim().indexOf("!") == 0) {
				templateFile = ModuleConfig.convertPath(templateFilePath);
			}else {
				templateFile = Constants.getWebRoot() + "/WEB-INF/" + templateFilePath;
			}
			if (StringUtil.isNull(templateFile)) {
				throw new Exception("ftl 类型的输出必需指定 模板文件");
			}
			
			File file = new File(templateFile);
			// If no file exists there, the query parameter named by the path is tried as the file
			// instead.
			if (!file.exists() || !file.isFile()) {
				templateFile = cxt.getQueryParam(templateFilePath);
			}
			
			if (StringUtil.isNull(templateFile)) {
				throw new Exception("无法找到模板文件 [" + templateFilePath + "]");
			}
			file = new File(templateFile);
			if (!file.exists() || !file.isFile()) {
				throw new Exception("无法找到模板文件 [" + templateFile + "]");
			}
			// "res" loads the template as a classpath resource; any other value loads it as a
			// file.
			String templatetype = String.valueOf(cxt.getParams().get(
			"_template_type"));
			if (StringUtil.isNull(templatetype)) {
				templatetype = cxt.getQueryParam("template-type");
			}
			if ("res".equalsIgnoreCase(templatetype)) {
				FreeMarkerUtil.processWithResource(templateFile, root, out);
			} else {
				FreeMarkerUtil.processWithFile(templateFile, root, out);
			}
		} else {
			// Outside "ftl", the template text itself comes from the request.
			String template = cxt.getQueryParam("template");
			FreeMarkerUtil.process(template, root, out);
		}
		
		if ("json".equalsIgnoreCase(format)) {
			//结束返回信息
			out.write("}");
		}
	}
}
