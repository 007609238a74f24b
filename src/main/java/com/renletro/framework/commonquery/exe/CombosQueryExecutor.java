/*
 * Runs a query that lists combo-box items through the EasyUI handler, then renders the items with
 * a FreeMarker template. The template is the built-in combobox one unless the ftl parameter names
 * another. Output goes to the response, a context writer, or a returned string, and any result
 * type other than easyui-combobox throws.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.combo.Combo;
import com.renletro.foundation.combo.easyui.EasyUIComboboxResultSetHandler;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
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
 * 
 * 下拉框查询器<br>
 * 
 * id-col / name-col / checked-col 指定值、文本、选中列<br>
 * result 默认为 easyui-combobox<br>
 * ftl 可指定自定义模板
 * 
 */
public class CombosQueryExecutor implements IQueryExecutor {
	public final static String EASYUI_COMBOBOX_RESULT = "easyui-combobox";

	public String getName() {
		return "combos";
	}

	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		String idCol = cxt.getQueryParam("id-col");
		String textCol = cxt.getQueryParam("name-col");
		String checkedCol = cxt.getQueryParam("checked-col");
		// result is read with getParam, while the column settings use getQueryParam.
		String result = (String) cxt.getParam("result");
		String ftl = "";

		if (StringUtil.isNull(result)) {
			result = EASYUI_COMBOBOX_RESULT;
		}

		List<Combo> comboList = new ArrayList<Combo>();

		// The comparison is case-sensitive, so "EasyUI-Combobox" falls through to the exception.
		if (EASYUI_COMBOBOX_RESULT.equals(result)) {// 默认 easyui-combobox
			ResultSetHandler<List<Combo>> combosHandler = new EasyUIComboboxResultSetHandler(
					idCol, textCol, checkedCol);
			comboList = QueryRunner.queryResultSet(info.getSql(), info
					.getParams(), combosHandler);
			ftl = "/com/renletro/foundation/combo/easyui/easyui-combobox.ftl";

			// 处理输出结果
			Writer out = null;

			HttpServletResponse resp = (HttpServletResponse) cxt
					.get("_Sunrise_Response");
			// Content type and encoding are set only on a response, with text/plain and UTF-8 as
			// the defaults.
			if (resp != null) {
				/*
				 * 输出格式处理
				 */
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

			// Covers a context that has no writer as well; the StringWriter's text becomes the
			// return value.
			if (out == null) {
				// 如果未指定写入对象，就输出字符串
				out = new StringWriter();
			}

			// The template sees the context params plus combo, and combo replaces any param of
			// that name.
			Map<String, Object> rootMap = new StringHashMap<Object>(cxt
					.getParams(), true);
			rootMap.put("combo", comboList);
			// ftl 可以使用外部自定义 并且可以覆盖
			String ftl_tmp = cxt.getQueryParam("ftl");

			if (!StringUtil.isNull(ftl_tmp)) {
				ftl = ftl_tmp;
			}

			FreeMarkerUtil.processWithResource(ftl, rootMap, out);

			// Returns the rendered text only for the in-memory writer; output sent to the response
			// or context writer returns null.
			return out instanceof StringWriter ? out.toString() : null;
		} else {
			throw new Exception(new StringBuilder("未知的result结果输出：").append(
					result).toString());
		}
	}
}
