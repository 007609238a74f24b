/*
 * Returns the field's source_config as the raw SQL expression. Eval type 1 marks it as something
 * to compute elsewhere, so FreeMarkerFeildEditor.input never evaluates it into _sourceData.
 */
package com.renletro.rdcp.modeling.impl;

import com.renletro.rdcp.modeling.Field;
import com.renletro.rdcp.modeling.IFieldSource;

import java.util.Map;

/**
 * 取出表达式.source_config值，这个值为SQL表达式，用于动态计算的字段
 * 
 */
public class SQLExpFieldSource implements IFieldSource {

	public String getDefaultConfig() {
		return "";
	}

	public void init(String params) {

	}

	public int getEvalType(Field field) {
		return 1;
	}

	public Object getValue(Field field, Map<String, Object> params) {
		return field.getSource_config();
	}
}
