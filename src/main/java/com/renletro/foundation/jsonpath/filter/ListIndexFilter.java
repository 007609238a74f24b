/*
 * Picks list elements by position. One index returns the element itself, and several indexes
 * return a JSONArray of those that are in range.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 按下标取列表元素：[0]、[-1]（倒数第一个）、[0,2]（多个下标返回列表）
 * 单个下标越界或输入不是列表时返回null
 */
public class ListIndexFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\[\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*\\]");

	private final int[] indexes;

	public ListIndexFilter(String pathFragment) {
		String body = pathFragment.trim();
		// Strips the brackets and splits on commas, trimming each number. A fragment PATTERN has
		// not accepted can make parseInt throw NumberFormatException.
		String[] parts = body.substring(1, body.length() - 1).split(",");
		indexes = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			indexes[i] = Integer.parseInt(parts[i].trim());
		}
	}

	@Override
	public FilterOutput apply(FilterOutput input) {
		if (!input.isList()) {
			// Keeps the shape callers expect: null for a single index, an empty array for several.
			return new FilterOutput(indexes.length == 1 ? null : new JSONArray());
		}
		List<Object> list = input.getResultAsList();
		if (indexes.length == 1) {
			// A negative index counts from the end. With 3 elements, -1 becomes 2, while -4
			// becomes -1, which is out of range and gives null.
			int idx = indexes[0] < 0 ? list.size() + indexes[0] : indexes[0];
			return new FilterOutput(idx >= 0 && idx < list.size() ? list.get(idx) : null);
		}
		JSONArray result = new JSONArray();
		for (int index : indexes) {
			// Out-of-range indexes are dropped, and a repeated index such as [0,0] adds the same
			// element twice.
			int idx = index < 0 ? list.size() + index : index;
			if (idx >= 0 && idx < list.size()) {
				result.add(list.get(idx));
			}
		}
		return new FilterOutput(result);
	}
}
