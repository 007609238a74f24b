/*
 * Struts result that renders a PageList through a FreeMarker template file. The list parameter is
 * evaluated against the action's value stack to find the PageList, whose paging figures and rows
 * become the template variables page, total, records and list. Output goes straight to the
 * response writer, passed through EscapePrintWriter when escape is true.
 */
package com.renletro.framework.struts2;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.utils.EscapePrintWriter;
import com.renletro.utils.PageList;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.dispatcher.StrutsResultSupport;

/**
 * 分页对象的输出模板文件类,提供给PageList和PageInfo对象的输出。 list属性：需要输出的分页对象 template属性:输出模板路径
 * 
 */
public class PageListResult extends StrutsResultSupport {

	/**
	 * 日志对象,Debug时方便定位问题
	 */
	private Log log = LogFactory.getLog(this.getClass());

	/*
	 * 应用程序的物理根目录,首次执行时取得
	 */
	private static String WEB_ROOT_PATH = null;

	/**
	 * 需要输出的分页对象
	 */
	private String list = null;
	/**
	 * 需要使用的模板
	 */
	private String template = null;

	/**
	 * 是否将内容文本转义为HTML标签格式
	 */
	private String escape = "true";

	@Override
	public void doExecute(String finalLocation, ActionInvocation inv)
			throws Exception {
		ActionContext cxt = inv.getInvocationContext();
		// The real root path is resolved from the ServletContext on the first execution and then
		// shared through the static field by every instance.
		if (WEB_ROOT_PATH == null) {
			WEB_ROOT_PATH = ((ServletContext) cxt
					.get("com.opensymphony.xwork2.dispatcher.ServletContext")).getRealPath("/");
			log.debug("应用程序的物理根目录为 [" + WEB_ROOT_PATH + "]");
		}
		String templateFile = this.template;
		// conditionalParse expands ${...} expressions in the list parameter when parsing is
		// enabled, before the stack lookup; a value that is not a PageList fails the cast.
		PageList plist = (PageList) inv.getStack().findValue(
				conditionalParse(list, inv));
		HttpServletResponse response = (HttpServletResponse) cxt
				.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");

		// 初始化
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("page", plist.getPageInfo().getPage());
		// total takes getPageCount and records takes getTotalCount, so total counts pages, not
		// rows.
		root.put("total", plist.getPageInfo().getPageCount());
		root.put("records", plist.getPageInfo().getTotalCount());
		root.put("list", plist.getList());

		PrintWriter out = response.getWriter();
		// Any value other than true, in any letter case, writes the template output unescaped; the
		// default is true.
		if ("true".equalsIgnoreCase(escape)) {
			FreeMarkerUtil.processWithFile(templateFile, root,
					new EscapePrintWriter(out));
		} else {
			FreeMarkerUtil.processWithFile(templateFile, root, out);
		}
	}

	public String getList() {
		return list;
	}

	public void setList(String list) {
		this.list = list;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getEscape() {
		return escape;
	}

	public void setEscape(String escape) {
		this.escape = escape;
	}
}
