/*
 * Builds an editor's property definitions from a JSON init string and keeps the parsed object in
 * initConfig for subclasses. Each element of the "properties" array becomes a PropertyInfo, stored
 * both in a list that keeps config order and in a map keyed by code.
 */
package com.renletro.rdcp.modeling.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.rdcp.modeling.IFieldEditor;
import com.renletro.rdcp.property.PropertyInfo;
import com.renletro.rdcp.property.PropertyTypeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 基于JSONObject的字段抽象类，已实现了init和getProperties
 * 
 */
public abstract class JsonConfigFieldEditor implements IFieldEditor {
	/**
	 * Definitions in config order; getProperties returns this same list object, so changes callers
	 * make to it alter the editor.
	 */
	protected List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
	/**
	 * Lookup by code. A repeated code replaces the earlier map entry, while the list keeps both
	 * entries.
	 */
	protected Map<String, PropertyInfo> propertyMap = new HashMap<String, PropertyInfo>();
	protected JSONObject initConfig = null;

	/**
	 * A null parse result or a non-object leaves initConfig null and both collections empty.
	 */
	public void init(String params) {
		Object object = JSON.parseObject(params);
		if (object == null || !(object instanceof JSONObject)) {
			return;
		}
		initConfig = (JSONObject) object;
		JSONArray proArr = initConfig.getJSONArray("properties");
		if (proArr == null || proArr.size() <= 0) {
			return;
		}
		JSONObject po = null;
		// Each element supplies name, code, type (looked up by its code), description, require,
		// format, options, group, editor, and "value" as the default.
		for (int i = 0; i < proArr.size(); i++) {
			po = proArr.getJSONObject(i);
			PropertyInfo pi = new PropertyInfo(po.getString("name"),
					po.getString("code"), PropertyTypeFactory.getPropertyType(po
							.getString("type")), po.getString("description"), po
							.getBoolean("require"), po.getString("format"));
			pi.setOptions(po.getString("options"));
			pi.setGroup(po.getString("group"));
			pi.setEditor(po.getString("editor"));
			pi.setDefaultValue(po.getString("value"));
			propertyMap.put(pi.getCode(), pi);
			properties.add(pi);
		}
	}

	protected PropertyInfo getPropertyInfo(String code) {
		return propertyMap.get(code);
	}

	/**
	 * The argument is ignored; the same list is returned whatever properties are given.
	 */
	public List<PropertyInfo> getProperties(Properties properties) {
		return this.properties;
	}

}
