/*
 * Turns form and field designs into markup, using the editors looked up through FieldFactory and
 * FreeMarker templates. getFieldDesignCode reads a JSON field config, lets the chosen editor write
 * its design markup and wraps that in a template. getFieldConfig goes the other way: it reads the
 * first element carrying a field attribute from design HTML and fills the editor's property
 * defaults from that element's attributes. genInputForm loads a Form through a common query and
 * writes a header, a body and a footer in that order. The body turns each element carrying
 * field_editor into an m:editor tag. CACHE_ROOT is shared static state, set by setCacheRoot or
 * built lazily on the first file write.
 */
package com.renletro.rdcp.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.modeling.Field;
import com.renletro.rdcp.modeling.FieldFactory;
import com.renletro.rdcp.modeling.IFieldEditor;
import com.renletro.rdcp.property.PropertyInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class FormHelper {
	/**
	 * Directory for generated JSP files; once the lazy default is computed, it stays for later
	 * calls unless setCacheRoot replaces it.
	 */
	private static String CACHE_ROOT = null;
	
	/**
	 * 设置保存JSP文件的目录
	 * @param root
	 */
	public static void setCacheRoot(String root) {
		CACHE_ROOT = root;
	}
	
	/**
	 * 获取字段设计代码
	 * @param config
	 * @param params  模板的参数
	 * @param out
	 * @throws Exception
	 */
	public static void getFieldDesignCode(String config,Map params, Writer out) throws Exception {
		// Expects a JSON object with "field", "editor" and an optional "properties" object whose
		// values each hold "code" and "value".
		JSONObject configObj = JSON.parseObject(config);
		
		// Only the editor lookup is checked; whatever FieldFactory returns for the field code is
		// passed on as is.
		Field field = FieldFactory.getField(configObj.getString("field"));
		IFieldEditor editor = FieldFactory.getEditor(configObj.getString("editor"));
		if(editor == null) {
			throw new Exception("不存在编码为 ["+configObj.getString("editor")+"] 的编辑器，请检查配置");
		}
		
		Properties properties = new Properties();
		JSONObject proJson = configObj.getJSONObject("properties");
		
		if(proJson != null) {
			// Only the values are read, so the keys of "properties" do not matter; each value must
			// be a JSON object, and a repeated code overwrites the earlier one in Properties.
			for(Object o : proJson.values()) {
				JSONObject p = (JSONObject) o;
				properties.setProperty(p.getString("code"), StringUtil.unescape(p.getString("value")));
			}
		}
		
		// The editor writes into a buffer so its output can become the design_code template
		// variable instead of going straight to out.
		StringWriter sout = new StringWriter();
		editor.design(field, properties, params, sout);
		
		Map root = new HashMap();
		root.put("design_code", sout.toString());
		FreeMarkerUtil.processWithResource("/com/renletro/rdcp/form/T_FIELD_DESIGNCODE.ftl", root, out);
	}
	
	/**
	 * 获取字段编辑器的属性
	 * @param editorCode
	 * @param out
	 * @throws Exception
	 */
	public static void getFieldEditorProperties(String editorCode, Writer out) throws Exception {
		IFieldEditor editor = FieldFactory.getEditor(editorCode);
		if(editor == null) {
			return;
		}
		// An unknown editor code writes nothing and returns quietly, while the other lookups in
		// this class throw.
		List<PropertyInfo> propertyInfos = editor.getProperties(null);
		Map root = new HashMap();
		root.put("properties",propertyInfos);
		FreeMarkerUtil.processWithResource("/com/renletro/rdcp/form/T_EDITOR_PROPERTIES.ftl", root, out);
	}
	
	/**
	 * 从设计代码中构建对应字段的配置信息
	 * @param designCode
	 * @param out
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void getFieldConfig(String designCode, Writer out) throws Exception {
		// parseBodyFragment places the snippet inside a body, so design code without html or body
		// tags still parses.
		Document doc = Jsoup.parseBodyFragment(designCode);

		Elements eles = doc.select("[field]");
		if(eles == null || eles.size() == 0) {
			return ;
		}
		
		// Only the first element with a field attribute is used; if there is none, nothing is
		// written to out.
		Element e = eles.first();
		String field = e.attr("field");
		String editorCode = e.attr("field_editor");
		if(StringUtil.isNull(field) || StringUtil.isNull(editorCode)) {
			throw new Exception("不正确的设计代码，必须提供field和field_editor属性");		
		}
		
		IFieldEditor editor = FieldFactory.getEditor(editorCode);
		if(editor == null) {
			throw new Exception("不存在编码为 ["+editorCode+"] 的编辑器，请检查设计代码");
		}
		
		// An editor property is overridden only when the element has a non-empty attribute with
		// the same code, e.g. width="200" sets that property's default to "200"; otherwise the
		// editor's own default stays.
		List<PropertyInfo> propertyInfos = editor.getProperties(null);
		
		if(propertyInfos != null) {
			for(PropertyInfo i : propertyInfos) {
				String val = e.attr(i.getCode());
				if(!StringUtil.isNull(val)) {
					i.setDefaultValue(val);
				}
			}
		}
		
		Map root = new HashMap();
		root.put("field", field);
		root.put("field_editor", editorCode);
		root.put("properties",propertyInfos);
		FreeMarkerUtil.processWithResource("/com/renletro/rdcp/form/T_FIELD_CONFIG.ftl", root, out);
	}

	/**
	 * 生成录入部分的JSP页面
	 * @param id 表单的id
	 * @throws Exception
	 */
	public static void genInputForm(String id) throws Exception {
		Form form = loadForm(id);
		genInputForm(form);
	}
	
	/**
	 * 生成录入部分的JSP页面
	 * @param form
	 * @throws Exception
	 */
	public static void genInputForm(Form form) throws Exception {
		// Default path is web root + "/" + the rdcp-cache-location parameter (default
		// "rdcp_cache") + "/forms", e.g. <webroot>/rdcp_cache/forms.
		if(CACHE_ROOT == null)
			CACHE_ROOT = Constants.getWebRoot()+"/" + FrameworkConfig.getInstance().getParam("rdcp-cache-location", "rdcp_cache") + "/forms";
		

		// form must be non-null here because its id names the file, e.g. id 42 gives 42.jsp;
		// PrintWriter creates or truncates it, and the directory must already exist.
		File f = new File(CACHE_ROOT,form.getId()+".jsp");
		try(PrintWriter pw = new PrintWriter(f,"UTF-8")) {
			genInputForm(form,pw);
		}
	}
	
	/**
	 * 生成录入部分的JSP，输出到指定的输出位置
	 * @param id        表单id
	 * @param out       输出流
	 * @throws Exception
	 */
	public static void genInputForm(String id,Writer out) throws Exception {
		Form form = loadForm(id);
		genInputForm(form,out);
		
	}

	/**
	 * Header and footer are written even when form is null; only the body needs a form.
	 */
	public static void genInputForm(Form form,Writer out) throws Exception {
		genJSPHeader(form, out);
		if(form != null)
			genJSPBody(form, out);
		genJSPFooter(form, out);
	}
	
	private static Form loadForm(String id) throws Exception {
		return (Form) CommonQueryHelper.executeResQuery("/com/renletro/rdcp/form/Q_RDC_FORM.xml", "Q_FORM_INFO", ParamHelper.create(new String[]{"id"},new Object[]{id})); 
	}
	
	private static void genJSPHeader(Form form,Writer out) throws Exception {
		Map root = new HashMap();
		root.put("form", form);
		FreeMarkerUtil.reset();
		// Header and footer come from template files through processWithFile, while the field
		// methods load classpath resources through processWithResource.
		FreeMarkerUtil.processWithFile("rdcp/form/JSP_HEADER.ftl", root, out);
	}
	
	private static void genJSPFooter(Form form,Writer out) throws Exception {
		Map root = new HashMap();
		root.put("form", form);
		FreeMarkerUtil.reset();
		FreeMarkerUtil.processWithFile("rdcp/form/JSP_FOOTER.ftl", root, out);
	}

	/**
	 * 将带field_editor属性的元素替换为m:editor标签后输出
	 */
	private static void genJSPBody(Form form,Writer out) throws Exception {
		// With an empty definition, the body adds nothing between the header and the footer.
		String formStr = form.getDefine_data();
		if(StringUtil.isNull(formStr)) {
			return ;
		}
		
		Document doc = Jsoup.parse(formStr);
		Elements editors = doc.select("[field_editor]");
		
		if(editors !=  null) {
			for(Element e : editors) {
				// Attributes are renamed onto the new tag, e.g. <input field_editor="text"
				// field_code="NAME"> becomes <m:editor code="text" field="NAME" value="">; Jsoup
				// returns "" for a missing attribute.
				Element newEle = new Element(Tag.valueOf("m:editor"), "");
				newEle.attr("code", e.attr("field_editor"));
				newEle.attr("field", e.attr("field_code"));
				newEle.attr("value", e.attr("field_value"));
				IFieldEditor edt = FieldFactory.getEditor(newEle.attr("code"));
				if(edt == null) {
					throw new Exception("不存在编码为 ["+newEle.attr("code")+"] 的编辑器，请检查表单设计");
				}
				// One c:property child is added for each editor property, in list order, with its
				// value taken from the same-named attribute of the source element ("" if absent);
				// the copied children follow these properties.
				List<PropertyInfo> proInfos = edt.getProperties(null);
				if(proInfos != null) {
					for(PropertyInfo i : proInfos) {
						Element p = new Element(Tag.valueOf("c:property"), "");
						p.attr("name", i.getCode());
						p.attr("value",e.attr(i.getCode()));
						newEle.appendChild(p);
					}
				}
				
				// Appending the original nodes would remove them from e's child list while that
				// list is being iterated, so clones are appended.
				for(Node c : e.childNodes()) {
					newEle.appendChild(c.clone());
				}
				e.replaceWith(newEle);
			}
		}
		
		// Only the body's inner HTML is written, so anything Jsoup placed in head is dropped; out
		// is flushed but not closed, so the caller still owns it.
		out.write(doc.body().html());
		out.flush();
	}
	
	public static void saveForm(String formData) throws Exception {
	}
	
	public static void main(String[] args) throws Exception{
		// Appends the web root to java.library.path using ';' as the separator, then prints every
		// system property.
		System.setProperty("java.library.path", System.getProperty("java.library.path")+";"+Constants.getWebRoot());
		System.getProperties().list(System.out);
	}
}
