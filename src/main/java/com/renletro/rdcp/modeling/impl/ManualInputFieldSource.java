/*
 * Reads a manually entered value from params under the key "tableCode.fieldCode"; for example,
 * table Table_1 and field field_1 give "Table_1.field_1". It reports eval type 0, so editors
 * evaluate it, and params must not be null.
 */
package com.renletro.rdcp.modeling.impl;

import com.renletro.rdcp.modeling.Field;
import com.renletro.rdcp.modeling.IFieldSource;

import java.util.Map;

/**
 * 手工录入的字段源，这需要字段值在外由录入的地方提供
 * 
 */
public class ManualInputFieldSource implements IFieldSource {

	public String getDefaultConfig() {
		return "";
	}

	public int getEvalType(Field field) {
		return 0;
	}

	public void init(String params) {
	}

	public Object getValue(Field field, Map<String, Object> params) {
		return params.get(field.getTable().getCode() + "."+ field.getCode());
	}
}
