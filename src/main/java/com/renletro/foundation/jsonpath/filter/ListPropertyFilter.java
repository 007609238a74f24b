/*
 * Keeps the child nodes that contain a dotted property path and returns them in a new JSONArray.
 * It also holds the static helpers ListEvalFilter shares. children picks what to scan, hasProperty
 * checks that a path exists, and getProperty reads its value.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;
import com.renletro.foundation.jsonpath.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取含有指定属性的列表元素：[?(@.isbn)]，属性可以是多级的 [?(@.a.b)]
 * 输入为Map时在其所有值中查找
 */
public class ListPropertyFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\[\\s*\\?\\s*\\(\\s*@\\.([^\\s\\(\\)=!<>]+)\\s*\\)\\s*\\]");

	private final String property;

	public ListPropertyFilter(String pathFragment) {
		Matcher m = PATTERN.matcher(pathFragment.trim());
		m.matches();
		property = m.group(1);
	}

	@Override
	public FilterOutput apply(FilterOutput input) {
		JSONArray result = new JSONArray();
		for (Object item : children(input)) {
			if (hasProperty(item, property)) {
				result.add(item);
			}
		}
		return new FilterOutput(result);
	}

	/**
	 * 过滤器作用的节点：列表的元素或Map的值
	 */
	static Collection<Object> children(FilterOutput input) {
		// A list yields its elements and a map yields its values, so a filter on an object scans
		// every member. Any other input gives an empty collection.
		if (input.isList()) {
			return input.getResultAsList();
		}
		if (input.isMap()) {
			return input.getResultAsMap().values();
		}
		return new ArrayList<Object>();
	}

	/**
	 * 节点是否含有属性，属性路径以点分隔，如 a.b
	 */
	static boolean hasProperty(Object node, String path) {
		Object cur = node;
		// Each dot-separated segment must step into a map. For the path a.b, {a:{b:null}} passes,
		// but {a:[...]} fails at b.
		for (String name : path.split("\\.")) {
			if (!JsonUtil.isMap(cur)) {
				return false;
			}
			Map<Object, Object> map = JsonUtil.toMap(cur);
			// containsKey is used rather than get, so a key that holds null still counts as
			// present.
			if (!map.containsKey(name)) {
				return false;
			}
			cur = map.get(name);
		}
		return true;
	}

	/**
	 * 取节点的属性值，属性路径以点分隔，如 a.b；不存在时返回null
	 */
	static Object getProperty(Object node, String path) {
		Object cur = node;
		for (String name : path.split("\\.")) {
			// Unlike hasProperty, a missing key and a null value both give null here. Callers that
			// must tell the two apart call hasProperty first.
			if (!JsonUtil.isMap(cur)) {
				return null;
			}
			cur = JsonUtil.toMap(cur).get(name);
		}
		return cur;
	}
}
