/*
 * Generates source files for one database table from FreeMarker templates. When the class loads,
 * the static block resolves the six template paths and two output roots against the webapp
 * directory, using FrameworkConfig parameters or fixed defaults, and creates the shared output
 * directories. generateMap turns a TableObj into the model map. generate(Map) reads "Tname" from
 * that map, makes per-table subdirectories and renders query, mapping, edit-template and rule
 * files under aim_place, plus a JS and a JSP under pages_place. The eight static paths are set
 * once and shared by every call.
 */
package com.renletro.framework.codegen;

import com.renletro.framework.codegen.entity.TableObj;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class CodegenHelper {
	private static String Querytemplates;
	private static String Mappingtemplates;
	private static String Jsptemplates;
	private static String Jstemplates;
	private static String Edittemplates;
	private static String Ruletemplates;
	private static String aim_place;
	private static String pages_place;
	private static Log log = LogFactory.getLog(CodegenHelper.class);

	static {
		// 获取webapp目录
		String path = ServletActionContext.getServletContext().getRealPath("\\");
		// Each getParam call is given a default path, and the configured or default path is
		// appended to the webapp directory.
		try {
			FrameworkConfig dsConfig = FrameworkConfig.getInstance();
			Querytemplates = path + dsConfig.getParam("Querytemplates", "WEB-INF\\template\\framework\\commonGenerateQuery.ftl");
			Mappingtemplates = path + dsConfig.getParam("Mappingtemplates", "WEB-INF\\template\\framework\\commonGenerateMapping.ftl");
			Jsptemplates = path + dsConfig.getParam("Jsptemplates", "WEB-INF\\template\\framework\\comonGenerateJsp.ftl");
			Jstemplates = path + dsConfig.getParam("Jstemplates", "WEB-INF\\template\\framework\\commonGenerateJs.ftl");
			Edittemplates = path + dsConfig.getParam("Edittemplates", "WEB-INF\\template\\framework\\commonGenerateEditTemplate.ftl");
			Ruletemplates = path + dsConfig.getParam("Ruletemplates", "WEB-INF\\template\\framework\\commonGenerateRule.ftl");
			aim_place = path + dsConfig.getParam("generate-place", "WEB-INF\\");
			pages_place = path + dsConfig.getParam("pages-place", "pages\\generate\\");
		} catch (Exception e) {
			log.error("[加载DSCONFIG出错:]" + e.toString());
			Querytemplates = path + "WEB-INF\\template\\framework\\commonGenerateQuery.ftl";
			Mappingtemplates = path + "WEB-INF\\template\\framework\\commonGenerateMapping.ftl";
			Jsptemplates = path + "WEB-INF\\template\\framework\\comonGenerateJsp.ftl";
			Jstemplates = path + "WEB-INF\\template\\framework\\commonGenerateJs.ftl";
			Edittemplates = path + "WEB-INF\\template\\framework\\commonGenerateEditTemplate.ftl";
			Ruletemplates = path + "WEB-INF\\template\\framework\\commonGenerateRule.ftl";
			aim_place = path + "WEB-INF\\";
			pages_place = path + "pages\\generate\\";
		} finally {
			// 判断存放生成的页面的目录 没有则创建
			File pages_place_dir = file(pages_place);
			File aim_place_mapping_dir = file(aim_place + "\\mappings\\generate\\");
			File aim_place_querys_dir = file(aim_place + "\\querys\\generate\\");
			File aim_place_template_dir = file(aim_place + "\\template\\generate\\");
			File aim_place_rule_dir = file(aim_place + "\\rules\\generate\\");
			if (!pages_place_dir.exists())
				pages_place_dir.mkdirs();
			if (!aim_place_mapping_dir.exists())
				aim_place_mapping_dir.mkdirs();
			if (!aim_place_querys_dir.exists())
				aim_place_querys_dir.mkdirs();
			if (!aim_place_template_dir.exists())
				aim_place_template_dir.mkdirs();
			if (!aim_place_rule_dir.exists())
				aim_place_rule_dir.mkdirs();
		}
	}

	/**
	 * 自动生成页面 Mapping Query Rule Template JS JSP
	 * 
	 * @param rootMap
	 * @throws Exception
	 */
	public static void generate(Map<String, Object> rootMap) throws Exception {
		// The table name is checked before any path is built from it, since it becomes both a
		// directory name and part of each file name.
		String table_name = checkTableName((String) rootMap.get("Tname"));
		// Paths relative to aim_place or pages_place. For Tname "USER", the mapping becomes
		// "\mappings\generate\USER\M_USER.xml" and the JSP becomes "USER\USER.jsp".
		String mapping = "\\mappings\\generate\\" + table_name + "\\" + "M_" + table_name + ".xml";
		String query = "\\querys\\generate\\" + table_name + "\\" + "Q_" + table_name + ".xml";
		String template = "\\template\\generate\\" + table_name + "\\" + "T_" + table_name + "_Edit.ftl";
		String rules = "\\rules\\generate\\" + table_name + "\\" + "R_" + table_name + "_Edit.ftl";
		String jsp = table_name + "\\" + table_name + ".jsp";
		String js = table_name + "\\commonGenerateJs.js";

		// 判断存放生成的页面的目录 没有则创建
		File pages_place_child_dir = file(pages_place + table_name + "\\");
		if (!pages_place_child_dir.exists())
			pages_place_child_dir.mkdirs();

		File aim_place_mapping_dir = file(aim_place + "\\mappings\\generate\\" + table_name + "\\");
		File aim_place_query_dir = file(aim_place + "\\querys\\generate\\" + table_name + "\\");
		File aim_place_template_dir = file(aim_place + "\\template\\generate\\" + table_name + "\\");
		File aim_place_rule_dir = file(aim_place + "\\rules\\generate\\" + table_name + "\\");
		if (!aim_place_mapping_dir.exists())
			aim_place_mapping_dir.mkdirs();
		if (!aim_place_query_dir.exists())
			aim_place_query_dir.mkdirs();
		if (!aim_place_template_dir.exists())
			aim_place_template_dir.mkdirs();
		if (!aim_place_rule_dir.exists())
			aim_place_rule_dir.mkdirs();

		// 引入自定义模板
		File QueryTemplate = file(Querytemplates);
		File MappingTemplate = file(Mappingtemplates);
		File JsTemplate = file(Jstemplates);
		File JspTemplate = file(Jsptemplates);
		File EditTemplates = file(Edittemplates);
		File RuleTemplates = file(Ruletemplates);

		// 生成对应Query
		generate(aim_place + query, QueryTemplate, rootMap);
		// 生成对应Mapping
		generate(aim_place + mapping, MappingTemplate, rootMap);
		// 生成Template
		generate(aim_place + template, EditTemplates, rootMap);
		// 生成Rule
		generate(aim_place + rules, RuleTemplates, rootMap);
		// 生成js
		generate(pages_place + js, JsTemplate, rootMap);
		// 生成jsp
		generate(pages_place + jsp, JspTemplate, rootMap);
	}

	/**
	 * The paths are written with Windows separators; '/' serves on every system.
	 */
	private static File file(String path) {
		// For example, "WEB-INF\rules\" becomes "WEB-INF/rules/". Every path built in this class
		// passes through here.
		return new File(path.replace('\\', '/'));
	}

	/**
	 * 表名作为目录名和文件名的一部分, 只能是单个路径段
	 * 
	 * @param tableName
	 * @return
	 */
	private static String checkTableName(String tableName) {
		// Names containing '/', '\' or NUL are rejected, as are "." and "..". So "../x" fails,
		// while "a.b" passes unchanged.
		if (tableName != null
				&& (tableName.indexOf('/') >= 0 || tableName.indexOf('\\') >= 0 || tableName.indexOf('\0') >= 0
						|| ".".equals(tableName) || "..".equals(tableName))) {
			throw new IllegalArgumentException("非法的表名: " + tableName);
		}
		return tableName;
	}

	/**
	 * 生成页面
	 * 
	 * @param path
	 * @param rootMap
	 * @throws Exception
	 */
	private static void generate(String path, File template, Map rootMap) throws Exception {
		// Creates the file or truncates an existing one, so earlier generated content is replaced.
		FileOutputStream fos = new FileOutputStream(file(path));
		// 把freemarker的输出定向到一个流中
		Writer out = new OutputStreamWriter(fos, "utf-8");
		try {
			FreeMarkerUtil.processWithFile(template, rootMap, out);
			fos.flush();
			out.flush();
		} finally {
			// Closing the writer also closes fos, and this happens even when template processing
			// throws.
			out.close();
		}
	}

	/**
	 * 构建TABLE对应的MAP
	 * 
	 * @param info
	 * @return
	 */
	public static Map<String, Object> generateMap(TableObj info) {
		// The templates read the keys Tname, Mname, Cols, Fields_Cols, KEY and Search from this
		// map.
		Map<String, Object> params = new HashMap<String, Object>();
		// 获取表对应名称
		params.put("Tname", info.getTABLE_CODE());
		params.put("Mname", info.getTABLE_NAME());
		// 表头及关键字
		List<Map<String, String>> _cols = new ArrayList<Map<String, String>>();
		List<Map<String, String>> _fields = new ArrayList<Map<String, String>>();
		List<Map<String, String>> _keys = new ArrayList<Map<String, String>>();
		List<Map<String, String>> _search = new ArrayList<Map<String, String>>();
		// 封装表头
		for (int i = 0; i < info.getCols_name().length; i++) {
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("name", info.getCols_name()[i]);
			temp.put("index", info.getCols_code()[i]);
			_cols.add(temp);
		}
		// 封装结果集 字段
		for (int i = 0; i < info.getFIELD_CODE().size(); i++) {
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("text", info.getFIELD_NAME().get(i));
			temp.put("name", info.getFIELD_CODE().get(i));
			// FIELD_TYPE is the column's data type as the .pdm gives it, e.g. VARCHAR2(50).
			temp.put("type", info.getFIELD_TYPE().get(i));
			_fields.add(temp);
		}
		// 封装关键字
		for (int i = 0; i < info.getFIELD_KEY().size(); i++) {
			// Each key column is wrapped in its own map under "item", so the templates can iterate
			// over it like the other lists.
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("item", info.getFIELD_KEY().get(i));
			_keys.add(temp);
		}
		// 封装查询条件
		for (int i = 0; i < info.getSEARCH_NAME().length; i++) {
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("text", info.getSEARCH_NAME()[i]);
			temp.put("name", info.getSEARCH_CODE()[i]);
			temp.put("type", info.getSEARCH_TYPE()[i]);
			_search.add(temp);
		}
		// 获取表对应数据字段
		params.put("Cols", _cols);
		params.put("Fields_Cols", _fields);
		params.put("KEY", _keys);
		params.put("Search", _search);
		return params;
	}
}
