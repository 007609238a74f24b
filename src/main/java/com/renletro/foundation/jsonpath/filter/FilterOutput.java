/*
 * Wraps the node that one path step produced so the next step can read it. The is and getAs
 * methods hand the value to JsonUtil, so filters can branch on whether it is a list, a map or a
 * plain value.
 */
package com.renletro.foundation.jsonpath.filter;

import com.renletro.foundation.jsonpath.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 一个路径片段过滤后的结果，作为下一个片段的输入。
 * 结果可以是单个节点（Map、值）或节点列表（List，Json数组或多个匹配结果）。
 */
public class FilterOutput {

	private final Object result;

	public FilterOutput(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * @return 结果是否为列表
	 */
	public boolean isList() {
		return JsonUtil.isList(result);
	}

	/**
	 * @return 结果是否为Map（Json对象）
	 */
	public boolean isMap() {
		return JsonUtil.isMap(result);
	}

	public List<Object> getResultAsList() {
		return JsonUtil.toList(result);
	}

	public Map<Object, Object> getResultAsMap() {
		return JsonUtil.toMap(result);
	}
}
