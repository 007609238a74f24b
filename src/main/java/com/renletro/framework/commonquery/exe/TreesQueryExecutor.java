/*
 * Runs a query, builds an easyui tree from its rows with EasyUITreeResultSetHandler and renders it
 * with a FreeMarker template. The "result" param selects the output kind: easyui-tree is the
 * default and the only one handled, while z-tree and any other value throw. Column names, checked
 * and opened columns and the root flag go to the handler as given, with no defaults applied here.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.trees.TreeNode;
import com.renletro.foundation.trees.easyui.EasyUITreeResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 树查询执行器，目前仅支持easyui-tree结果输出
 */
public class TreesQueryExecutor implements IQueryExecutor {
	public static final String EASYUI_TREE_RESULT = "easyui-tree";
	public static final String Z_TREE_RESULT = "z-tree";
	
	public String getName() {
		return "trees";
	}
	
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		String idCol = cxt.getQueryParam("id-col");
		String textCol = cxt.getQueryParam("name-col");
		String pidCol = cxt.getQueryParam("parent-col");
		String typeCol = cxt.getQueryParam("type-col");
		String ptypeCol = cxt.getQueryParam("parent-type-col");
		String checkedCol = cxt.getQueryParam("checked-col");
		String openedCol = cxt.getQueryParam("opened-col");
		String rootFlag = cxt.getQueryParam("root-flag");
		// Read with getParam and cast to String, unlike the other settings read with
		// getQueryParam; an empty or missing value falls back to easyui-tree.
		String result = (String)cxt.getParam("result");	//结果输出格式，允许的值为{easyui-tree,z-tree} 默认为easyui-tree
		if(StringUtil.isNull(result)){
			result = EASYUI_TREE_RESULT;
		}
		List<TreeNode> tree = new ArrayList<TreeNode>();
		String ftl = "";
		if(EASYUI_TREE_RESULT.equals(result)){
			ResultSetHandler<List<TreeNode>> treesHandler = new EasyUITreeResultSetHandler(idCol, textCol, pidCol, typeCol, ptypeCol, checkedCol, openedCol, rootFlag);
			tree = QueryRunner.queryResultSet(info.getSql(), info.getParams(), treesHandler);
			ftl = "/com/renletro/foundation/trees/easyui/easyui-tree.ftl";
			HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
			Writer out = null;
			// Writer choice matches the other executors: the response first (content type and
			// encoding default to text/plain and UTF-8), then a context writer, then a
			// StringWriter whose text is the return value.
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
			Map<String, Object> rootMap = new com.renletro.foundation.utils.StringHashMap<Object>(cxt.getParams(), true);
			rootMap.put("tree", tree);
			// A non-empty ftl param replaces the bundled template path, and both are loaded
			// through processWithResource, so the custom name is resolved the same way as the
			// built-in resource.
			String ftl_tmp = cxt.getQueryParam("ftl");	
			if(!StringUtil.isNull(ftl_tmp)) ftl = ftl_tmp;
			FreeMarkerUtil.processWithResource(ftl, rootMap, out);
			return out instanceof StringWriter ? out.toString() : null;
		}
		else if(Z_TREE_RESULT.equals(result)){
			throw new Exception("暂未实现z-tree的result结果输出");
		}
		else{
			throw new Exception("未知的result结果输出：" + result);
		}
	}
	
}
