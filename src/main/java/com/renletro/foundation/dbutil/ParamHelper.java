/*
 * Builds mutable parameter maps for queries, either by pairing names with values or by flattening
 * request parameter arrays.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询参数帮助类
 */
public class ParamHelper {

	/**
	 * 按名称和值的数组创建参数Map，names[i] 对应 values[i]，值数组不够长时对应的值为null
	 * 
	 * @param names
	 *            参数名，为null时返回空Map
	 * @param values
	 *            参数值
	 * @return 可以修改的参数Map
	 */
	public static <T> Map<String, T> create(String[] names, T[] values) {
		Map<String, T> params = new HashMap<String, T>();
		if (names == null) {
			return params;
		}
		for (int i = 0; i < names.length; i++) {
			// Example: names {"a","b","c"} with values {1,2} gives a=1, b=2, c=null; a repeated
			// name keeps its last value.
			params.put(names[i], (values != null && i < values.length) ? values[i] : null);
		}
		return params;
	}

	/**
	 * 将请求参数（如 request.getParameterMap()）转换为查询参数：只有一个值的参数转为字符串，空值忽略；多个值的参数保留为字符串数组
	 * 
	 * @param paramMap
	 * @return 可以修改的参数Map
	 */
	public static Map<String, Object> convert(Map<String, String[]> paramMap) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (paramMap == null) {
			return params;
		}
		for (Map.Entry<String, String[]> e : paramMap.entrySet()) {
			String[] values = e.getValue();
			if (values == null || values.length == 0) {
				continue;
			}
			// Example: x=["1"] becomes "1", y=["a","b"] is stored as that same array object, and
			// z=[] is dropped; multi-value arrays are not filtered for empty elements.
			if (values.length == 1) {
				if (!StringUtil.isNull(values[0])) {
					params.put(e.getKey(), values[0]);
				}
			} else {
				params.put(e.getKey(), values);
			}
		}
		return params;
	}
}
