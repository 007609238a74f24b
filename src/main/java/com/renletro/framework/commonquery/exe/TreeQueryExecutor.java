/*
 * Runs a query, builds a tree of nodes from its rows and renders the root nodes with a FreeMarker
 * template. Column names and an optional root flag come from query params and feed
 * TreeResultSetHandler, and the model holds the request params plus "roots". Output goes to the
 * servlet response, a writer stored in the context or a new StringWriter, and only the
 * StringWriter case returns the rendered text.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.tree.TreeNode;
import com.renletro.foundation.tree.TreeResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class TreeQueryExecutor implements IQueryExecutor {
	public String getName() {
		return "tree";
	}
	
	/**
	 * Fills in default column names id, name, parent and type when a param is null; the
	 * parent-type column and root flag pass through unchanged, and subclasses can override this to
	 * supply another handler.
	 */
	protected TreeResultSetHandler getHandler(String idCol, String nameCol, String parentCol, String typeCol, String parentTypeCol, String rootFlag){
		return new TreeResultSetHandler(idCol == null ? "id" : idCol, nameCol == null ? "name" : nameCol, parentCol == null ? "parent" : parentCol, typeCol == null ? "type" : typeCol, parentTypeCol, rootFlag);
	}
	
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		String idCol = cxt.getQueryParam("id-col");
		String nameCol = cxt.getQueryParam("name-col");
		String parentCol = cxt.getQueryParam("parent-col");
		String typeCol = cxt.getQueryParam("type-col");
		String parentTypeCol = cxt.getQueryParam("parent-type-col");
		String rootFlag = cxt.getQueryParam("root-flag");
		// The root flag is itself processed as a template against the request params, so a value
		// such as ${orgId} becomes that param's value before it reaches the handler.
		if(!StringUtil.isNull(rootFlag)){
			rootFlag = FreeMarkerUtil.process(rootFlag, cxt.getParams());
		}
		String ftl = cxt.getQueryParam("ftl");
		TreeResultSetHandler handler = getHandler(idCol, nameCol, parentCol, typeCol, parentTypeCol, rootFlag);
		List<TreeNode> roots = QueryRunner.queryResultSet(info.getSql(), info.getParams(), handler);
		Map<String, Object> rootMap = new com.renletro.foundation.utils.StringHashMap<Object>(cxt.getParams(), true);
		rootMap.put("roots", roots);
		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
		Writer out = null;
		if(resp != null){
			String contentType = cxt.getQueryParam("content-type");
			if(StringUtil.isNull(contentType)){
				contentType = "text/plain";
			}
			String encoding = cxt.getQueryParam("encoding");
			if(StringUtil.isNull(encoding)){
				encoding = "UTF-8";
			}
			resp.setContentType(contentType);
			resp.setCharacterEncoding(encoding);
			out = resp.getWriter();
		}
		else{
			out = (Writer)cxt.get("_Sunrise_Writer");
		}
		if(out == null)	out = new StringWriter();
		// A non-empty ftl param is loaded as a file; otherwise the bundled zTree template is read
		// as a resource.
		if(!StringUtil.isNull(ftl)){	//用外部自定义的模板
			FreeMarkerUtil.processWithFile(ftl, rootMap, out);
		}
		else{	//使用内置的zTree模板
			FreeMarkerUtil.processWithResource("/com/renletro/framework/commonquery/zTree.ftl", rootMap, out);
		}
		return out instanceof StringWriter ? out.toString() : null;
	}
}
