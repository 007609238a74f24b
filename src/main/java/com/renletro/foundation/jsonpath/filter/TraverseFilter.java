/*
 * Collects the input node and every map and list nested under it into one JSONArray, depth-first,
 * each container before its children.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;
import com.renletro.foundation.jsonpath.JsonUtil;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 递归下降：.. ，如 $..name
 * 返回当前节点及其下所有的容器节点（Map及列表，按文档顺序），后面的片段再在这些节点上取值
 */
public class TraverseFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\.\\.");

	@Override
	public FilterOutput apply(FilterOutput input) {
		JSONArray result = new JSONArray();
		traverse(input.getResult(), result);
		return new FilterOutput(result);
	}

	private void traverse(Object node, List<Object> result) {
		// Scalars are neither added nor descended into. A container is added before its children,
		// so for {a:[{}]} the order is the outer map, the list, then the inner map.
		if (JsonUtil.isMap(node)) {
			result.add(node);
			for (Object child : JsonUtil.toMap(node).values()) {
				traverse(child, result);
			}
		} else if (JsonUtil.isList(node)) {
			result.add(node);
			for (Object child : JsonUtil.toList(node)) {
				traverse(child, result);
			}
		}
	}
}
