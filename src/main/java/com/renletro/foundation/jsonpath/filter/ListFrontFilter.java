/*
 * Slices a list from an optional start index up to an end index that is not included, and copies
 * the slice into a new JSONArray. Input that is not a list yields an empty array.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取列表前面的元素：[:2]（前两个）；也可指定起始下标 [1:3]（下标1到2），负数下标从末尾算起
 */
public class ListFrontFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\[\\s*(-?\\d+)?\\s*:\\s*(-?\\d+)\\s*\\]");

	private final Integer start;
	private final int end;

	public ListFrontFilter(String pathFragment) {
		Matcher m = PATTERN.matcher(pathFragment.trim());
		m.matches();
		start = m.group(1) == null ? null : Integer.valueOf(m.group(1));
		end = Integer.parseInt(m.group(2));
	}

	@Override
	public FilterOutput apply(FilterOutput input) {
		JSONArray result = new JSONArray();
		if (input.isList()) {
			List<Object> list = input.getResultAsList();
			int size = list.size();
			// Negative indexes count from the end. For size 5, [-3:-1] gives from 2 and to 4, so
			// the result is elements 2 and 3.
			int from = start == null ? 0 : (start < 0 ? size + start : start);
			int to = end < 0 ? size + end : end;
			// Both bounds are clamped to 0..size, so an out-of-range slice shrinks instead of
			// throwing, and from >= to gives an empty result.
			from = Math.max(0, Math.min(from, size));
			to = Math.max(0, Math.min(to, size));
			for (int i = from; i < to; i++) {
				result.add(list.get(i));
			}
		}
		return new FilterOutput(result);
	}
}
