/*
 * Flattens one level by copying a list's elements or a map's values into a new JSONArray. Anything
 * else gives an empty array, and later steps then run over every child.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;

import java.util.regex.Pattern;

/**
 * 匹配列表的所有元素：[*]，如 $.list[*].name
 * 输入为Map时返回其所有值
 */
public class ListWildcardFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\[\\s*\\*\\s*\\]");

	@Override
	public FilterOutput apply(FilterOutput input) {
		JSONArray result = new JSONArray();
		if (input.isList()) {
			result.addAll(input.getResultAsList());
		} else if (input.isMap()) {
			result.addAll(input.getResultAsMap().values());
		}
		return new FilterOutput(result);
	}
}
