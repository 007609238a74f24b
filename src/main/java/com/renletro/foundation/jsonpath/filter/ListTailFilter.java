/*
 * Returns the elements from a start index to the end of a list as a new JSONArray. Input that is
 * not a list gives an empty array.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取列表后面的元素：[-1:]（最后一个）、[-2:]（最后两个）；非负数 [2:] 表示从下标2到末尾
 */
public class ListTailFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\[\\s*(-?\\d+)\\s*:\\s*\\]");

	private final int start;

	public ListTailFilter(String pathFragment) {
		Matcher m = PATTERN.matcher(pathFragment.trim());
		m.matches();
		start = Integer.parseInt(m.group(1));
	}

	@Override
	public FilterOutput apply(FilterOutput input) {
		JSONArray result = new JSONArray();
		if (input.isList()) {
			List<Object> list = input.getResultAsList();
			int size = list.size();
			// A negative start counts from the end and is then clamped into 0..size. With 4
			// elements, [-2:] starts at 2, [-9:] starts at 0, and [7:] starts at 4, which gives an
			// empty result.
			int from = start < 0 ? size + start : start;
			from = Math.max(0, Math.min(from, size));
			for (int i = from; i < size; i++) {
				result.add(list.get(i));
			}
		}
		return new FilterOutput(result);
	}
}
