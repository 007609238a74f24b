/*
 * Returns all children of the input in a new JSONArray. For a map that is its values; for a list
 * it is the values or elements of each nested container.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;
import com.renletro.foundation.jsonpath.JsonUtil;

import java.util.regex.Pattern;

/**
 * 匹配所有属性：* ，如 $.store.*
 * 输入为Map时返回其所有值；输入为列表时返回每个元素的所有值（Map的值、列表的元素）
 */
public class WildcardPropertyFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\*");

	@Override
	public FilterOutput apply(FilterOutput input) {
		JSONArray result = new JSONArray();
		if (input.isMap()) {
			result.addAll(input.getResultAsMap().values());
		} else if (input.isList()) {
			// Scalar elements of the list add nothing, so [1,{a:2}] yields just [2].
			for (Object item : input.getResultAsList()) {
				if (JsonUtil.isMap(item)) {
					result.addAll(JsonUtil.toMap(item).values());
				} else if (JsonUtil.isList(item)) {
					result.addAll(JsonUtil.toList(item));
				}
			}
		}
		return new FilterOutput(result);
	}
}
