/*
 * Renders a form field's design and input views through FreeMarker, using the templates named in
 * the JSON config passed to init. init lets the parent build the property list and keep the parsed
 * config, then reads inline template text and template file names from that config. design and
 * input each reset the shared FreeMarker utility and register a "property" template method bound
 * to this call's Properties. Each then builds a root model from a copy of params plus
 * underscore-prefixed entries, and renders the configured file under the template root or else the
 * inline text. Rendering errors are logged and not rethrown.
 */
package com.renletro.rdcp.modeling.impl;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.Log;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.modeling.Field;
import com.renletro.rdcp.modeling.FieldFactory;
import com.renletro.rdcp.modeling.IFieldEditor;
import com.renletro.rdcp.modeling.IFieldSource;
import com.renletro.rdcp.modeling.Table;
import com.renletro.rdcp.property.IPropertyType;
import com.renletro.rdcp.property.Property;
import com.renletro.rdcp.property.PropertyInfo;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 基于 FreeMarker实现的动态表单字段
 * 
 */
public class FreeMarkerFeildEditor extends JsonConfigFieldEditor {

	/**
	 * Inline template text from the config keys "design", "input" and "view"; used only when the
	 * matching file name is empty.
	 */
	private String designFtl = "";
	private String inputFtl = "";
	private String viewFtl = "";
	/**
	 * Template file names from "design_ftl_file", "input_ftl_file" and "view_ftl_file", read
	 * relative to the directory given to setCurrentDir.
	 */
	private String designFtlFile = "";
	private String inputFtlFile = "";
	private String viewFtlFile = "";

	/**
	 * Default template directory under the web root; a call can replace it through the "_FTL_ROOT"
	 * entry in params.
	 */
	private String ftlRoot;

	/**
	 * super.init has to run first because it sets initConfig. ftlRoot is set before the null
	 * check, so it holds a value even when the config could not be parsed; a key missing from the
	 * config leaves its field null.
	 */
	public void init(String params) {
		super.init(params);
		ftlRoot = Constants.getWebRoot() + "WEB-INF/rdcp/modeling";
		if (initConfig == null) {
			return;
		}
		designFtl = initConfig.getString("design");
		inputFtl = initConfig.getString("input");
		viewFtl = initConfig.getString("view");
		designFtlFile = initConfig.getString("design_ftl_file");
		inputFtlFile = initConfig.getString("input_ftl_file");
		viewFtlFile = initConfig.getString("view_ftl_file");
	}

	public void design(Field field, Properties properties,
			Map<String, Object> params, Writer out) {
		try {
			// Clears the shared utility and registers "property" bound to these Properties, so
			// templates read values through property('code', ...).
			FreeMarkerUtil.reset();
			FreeMarkerUtil
					.registerMethod("property", new PropertyMethod(properties));
			// The model is a copy, so the underscore entries never reach the caller's map; null
			// params give an empty model.
			Map<String, Object> root = params == null ? new HashMap<String, Object>()
					: new HashMap<String, Object>(params);
			root.put("_field", field);
			root.put("_properties", properties);
			// params may carry "_FTL_ROOT" to render from another directory for this call only;
			// otherwise the directory set in init is used.
			String _ftlRoot = (params == null || !params
					.containsKey("_FTL_ROOT")) ? ftlRoot : (String) params
					.get("_FTL_ROOT");

			// A configured file name wins over the inline design text.
			if (!StringUtil.isNull(designFtlFile)) {
				FreeMarkerUtil.setCurrentDir(_ftlRoot);
				FreeMarkerUtil.processWithFile(designFtlFile, root, out);
			} else {
				FreeMarkerUtil.process(designFtl, root, out);
			}
		} catch (Exception ex) {
			Log.error("无法生成设计视图", ex);
		}
	}

	/**
	 * Builds the same kind of model as design, and adds the view and edit flags, the current value
	 * and any evaluated source data.
	 */
	public void input(String fieldValue, Field field, boolean viewAble,
			boolean editAble, Properties properties,
			Map<String, Object> params, Writer out) {
		try {
			FreeMarkerUtil.reset();
			FreeMarkerUtil
					.registerMethod("property", new PropertyMethod(properties));
			Map<String, Object> root = params == null ? new HashMap<String, Object>()
					: new HashMap<String, Object>(params);
			root.put("_field", field);
			root.put("_viewAble", viewAble);
			root.put("_editAble", editAble);
			root.put("_fieldValue", fieldValue);
			root.put("_properties", properties);

			// 取出源数据
			IFieldSource src = FieldFactory.getSource(field.getSource());
			// Only sources with eval type 0 are evaluated here. SQLExpFieldSource returns 1
			// because its config is an expression, not a value, so it never fills _sourceData.
			if (src != null && src.getEvalType(field) == 0) {
				// 求值类型为0时获取源数据
				Object srcObj = src.getValue(field, params);
				// A null source result leaves _sourceData out of the model, so templates have to
				// test for its presence.
				if (srcObj != null) {
					root.put("_sourceData", srcObj);
				}
			}
			String _ftlRoot = (params == null || !params
					.containsKey("_FTL_ROOT")) ? ftlRoot : (String) params
					.get("_FTL_ROOT");

			if (!StringUtil.isNull(inputFtlFile)) {
				FreeMarkerUtil.setCurrentDir(_ftlRoot);
				FreeMarkerUtil.processWithFile(inputFtlFile, root, out);
			} else {
				FreeMarkerUtil.process(inputFtl, root, out);
			}

		} catch (Exception ex) {
			Log.error("无法生成输入视图", ex);
		}
	}

	@Override
	public void view(Object fieldValue, Field field, boolean viewAble,
			Properties properties, Map<String, Object> params, Writer out) {

	}

	/**
	 * Stores the submitted value unchanged; the key, the old value and the properties are not
	 * consulted.
	 */
	@Override
	public Object process(Object key, Field field, Object oldValue,
			Object newValue, Properties properties, Map<String, Object> params) {
		return newValue;
	}

	/**
	 * FreeMarker method exposed to templates as property(code, ...), resolving each code against
	 * the editor's property definitions.
	 */
	public class PropertyMethod implements TemplateMethodModelEx {
		private Properties properties = null;

		private PropertyMethod(Properties properties) {
			// A null Properties becomes an empty one, so every lookup falls back to the configured
			// default value.
			this.properties = properties == null ? new Properties() : properties;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Object exec(List list) throws TemplateModelException {
			List<Object> propertyValues = new ArrayList<Object>();
			// A call with no arguments is rejected as a template error.
			if (list.size() < 1) {
				throw new TemplateModelException("property至少要提供一个参数");
			}
			// Each argument fills one slot in the result, so null arguments and unknown codes
			// become null and the remaining values keep their positions.
			for (Object obj : list) {
				if (obj == null) {
					propertyValues.add(null);
					continue;
				}
				String name = StringUtil.valueOf(obj);
				PropertyInfo proInfo = getPropertyInfo(name);
				if (proInfo == null) {
					propertyValues.add(null);
					continue;
				}
				Property p = new Property();
				p.setInfo(proInfo);
				p.setName(name);
				p.setType(proInfo.getType() == null ? "" : proInfo.getType()
						.getCode());
				// A stored value takes precedence over the default taken from the config's
				// "value".
				p.setValue(this.properties.containsKey(name) ? this.properties
						.getProperty(name) : proInfo.getDefaultValue());
				IPropertyType type = proInfo.getType();
				// Untyped properties return the stored text as it is, which is null when there is
				// no stored value; typed ones go through the type's processValue.
				if (type == null) {
					// 没有类型的属性，按文本取原值
					propertyValues.add(properties.getProperty(name));
				} else {
					propertyValues.add(type.processValue(p, null));
				}
			}
			// One argument returns a single value and several return a list. For example, with
			// untyped p1 stored as "中文", property('p1') gives that string, and property('p1','zz')
			// with zz undefined gives ["中文", null].
			return (propertyValues == null || propertyValues.size() == 0) ? null
					: (propertyValues.size() > 1) ? propertyValues
							: propertyValues.get(0);
		}
	}

	/**
	 * Manual run: casts the "SINGLE_TEXT" editor to this class and points its template root at a
	 * path relative to the working directory. It then renders the design view and then the input
	 * view to standard output.
	 */
	public static void main(String[] args) throws Exception {
		IFieldEditor edt = FieldFactory.getEditor("SINGLE_TEXT");
		if (edt == null) {
			return;
		}
		((FreeMarkerFeildEditor)edt).ftlRoot = new File("WebRoot/WEB-INF/rdcp/modeling").getAbsolutePath();
		Table table = new Table();
		table.setCode("Table_1");
		table.setName("表1");
		Field field = new Field();
		field.setCode("field_1");
		field.setType("text");
		field.setSource("SYS_CUR_TIME");
		field.setSource_config("{'from':'DB','format':'kk:mm:ss'}");
		field.setTable(table);
		Properties pro = new Properties();
		pro.setProperty("p1", "中文");
		pro.setProperty("p2", "223");
		pro.setProperty("p3", "111");
		pro.setProperty("p4", "13");
		pro.setProperty("p5", "4123");

		IFieldSource src = FieldFactory.getSource("SYS_CUR_TIME");
		// The current-time source reads "from" and "format" out of the field's source_config.
		String fieldValue = (String) src.getValue(field, null);

		Writer out = new PrintWriter(System.out);
		edt.design(field, pro, ParamHelper.create(new String[0], new Object[0]), out);
		edt.input(fieldValue, field, true, true, null, null, out);
	}
}
