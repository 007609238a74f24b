/*
 * Struts result that renders a FreeMarker template from a disk path, a classpath resource or an
 * inline string, optionally framing the output as a JSON envelope. doExecute resets the response,
 * applies encoding and content type, renders into a memory buffer and then writes that buffer to
 * the response writer in one step. Template source, content type, encoding and format arrive as
 * result parameters through the setters.
 */
package com.renletro.framework.struts2;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.Constants;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自定义的Result对象,在实现了FreeMarker的Result基础之上,
 * 扩展了新的功能<br>
 * 1. 直接使用字符串作为模板内容<br>
 * 2. 可将输出包装为json格式<br>
 * 
 */
public class FreemarkerResult extends
		org.apache.struts2.views.freemarker.FreemarkerResult {
	/**
	 * * 日志记录对象，用来记录本类的业务操作信息
	 */
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * 模板路径,用于指向磁盘上的实际路径 <br>
	 * 如果该项不为空,则被优先使用
	 */
	private String templateFile = null;
	/**
	 * 资源路径,用于通过classLoader读取指向的资源
	 */
	private String templateRes = null;
	/**
	 * 直接定义的模板内容
	 */
	private String template = null;
	/**
	 * 是否对输出文本片段进行HTML编码及转义
	 */
	private String escape = "true";

	/** 设置客户端的ContentType */
	private String contentType = "text/html";

	/** 设置输出编码 */
	private String encoding = Constants.getEncoding();
	
	/** 设置FTL的输出格式,如果输出json对象,需要设置此参数为"json" */
	private String format = null;

	@Override
	public void doExecute(String location, ActionInvocation inv)
			throws IOException, TemplateException {
		ActionContext cxt = inv.getInvocationContext();
		HttpServletResponse response = (HttpServletResponse) cxt
				.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
		// createModel is inherited from the Struts FreemarkerResult and supplies the data the
		// template sees.
		TemplateModel model = createModel();

		// 清空servlet容器的缓冲区
		response.reset();
		// 设置输出编码
		response.setCharacterEncoding(encoding);
		// 设置响应的Content-type内容
		response.setContentType(contentType);
		Writer out = null;
		// The writer is requested only after the encoding is set, because a servlet writer's
		// charset is fixed once it is obtained.
		out = response.getWriter();

		// 先输出到缓冲区,处理完成后再写入响应
		StringWriter strOut = new StringWriter();
		// 如果输出json格式，则加上json头
		if ("json".equalsIgnoreCase(format)) {
			// The template output must be one JSON value: output [1,2] gives
			// {"header":{...},"body":[1,2]}.
			String temp = "{\"header\":{\"code\":\"0\","
					+ "\"message\":\"success"
					+ "\",\"isAlert\":\"false\"}";
			strOut.write(temp);
			temp = ",\"body\":";

			strOut.write(temp);
		}
		// 如果设置了模板文件路径,则直接读取模板文件的内容进行处理
		if (!StringUtil.isNull(templateFile)) {
			// Only the first non-blank source is used: templateFile wins over templateRes, which
			// wins over template.
			try {
				FreeMarkerUtil.processWithFile(templateFile, model,
						new PrintWriter(strOut));
			} catch (Exception ex) {
				// Checked failures are rethrown unchecked; output so far is still in the buffer,
				// so nothing from this template reaches the response writer.
				throw new RuntimeException(ex);
			}
		}
		// 如果设置的是资源路径的
		else if (!StringUtil.isNull(templateRes)) {
			try {
				FreeMarkerUtil.processWithResource(templateRes, model,
						new PrintWriter(strOut));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		} else if (!StringUtil.isNull(template)) {
			try {
				FreeMarkerUtil.process(template, model, new PrintWriter(strOut));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		} else {
			// The setters do no checking, so a missing source is only detected here, at request
			// time.
			throw new RuntimeException(
					"必须指定一个Param: templateFile 或者 templateRes 或者 template");
		}

		// 如果输出json格式，则加上json尾
		if ("json".equalsIgnoreCase(format)) {
			// Closes the object whose brace was left open after the header.
			strOut.write("}");
		}

		strOut.flush();
		// The whole rendered text is written in one call; the writer is not flushed or closed
		// here.
		out.write(strOut.toString());
	}

	public String getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	public String getTemplateRes() {
		return templateRes;
	}

	public void setTemplateRes(String templateRes) {
		this.templateRes = templateRes;
	}

	public String getEscape() {
		return escape;
	}

	public void setEscape(String escape) {
		this.escape = escape;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Default is text/html; doExecute applies it after the response reset, so it replaces any type
	 * set earlier.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Compared with json ignoring case in doExecute; null or any other value leaves the output
	 * unwrapped.
	 */
	public void setFormat(String format) {
		this.format = format;
	}
}
