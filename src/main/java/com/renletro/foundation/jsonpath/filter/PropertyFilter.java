/*
 * Reads a named property from a map, or collects it from each map element of a list.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;
import com.renletro.foundation.jsonpath.JsonUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取属性值：name 或 ['name'] / ["name"]。
 * 输入为Map时返回该属性的值（不存在为null）；输入为列表时对每个Map元素取该属性，
 * 返回所有存在该属性的值组成的列表，如 $.list.name
 */
public class PropertyFilter extends JsonPathFilterBase {

	/**
	 * Three alternatives: a bare name with no dots or brackets, a single-quoted bracketed name in
	 * group 1, or a double-quoted bracketed name in group 2.
	 */
	public static final Pattern PATTERN = Pattern.compile("[^\\.\\[\\]]+|\\[\\s*'([^']*)'\\s*\\]|\\[\\s*\"([^\"]*)\"\\s*\\]");

	private final String property;

	public PropertyFilter(String pathFragment) {
		Matcher m = PATTERN.matcher(pathFragment);
		// A bare name matches with both groups null and ends up as the trimmed fragment. A
		// fragment that fails PATTERN is also used as it stands after trimming.
		if (m.matches() && m.group(1) != null) {
			property = m.group(1);
		} else if (m.matches() && m.group(2) != null) {
			property = m.group(2);
		} else {
			property = pathFragment.trim();
		}
	}

	@Override
	public FilterOutput apply(FilterOutput input) {
		if (input.isMap()) {
			// A missing key and a key holding null both give a null result.
			return new FilterOutput(input.getResultAsMap().get(property));
		}
		if (input.isList()) {
			JSONArray result = new JSONArray();
			for (Object item : input.getResultAsList()) {
				if (JsonUtil.isMap(item)) {
					Map<Object, Object> map = JsonUtil.toMap(item);
					// Elements without the key, and elements that are not maps, are left out, so
					// the result can be shorter than the list.
					if (map.containsKey(property)) {
						result.add(map.get(property));
					}
				}
			}
			return new FilterOutput(result);
		}
		//值节点或空节点没有属性
		return new FilterOutput(null);
	}
}
