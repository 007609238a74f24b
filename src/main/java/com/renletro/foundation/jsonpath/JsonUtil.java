/*
 * Tells container nodes apart and casts them: any List or Map is a container, and null never is.
 * toList and toMap cast without checking, so call isList or isMap first to avoid
 * ClassCastException.
 */
package com.renletro.foundation.jsonpath;

import java.util.List;
import java.util.Map;

/**
 * Json节点容器类型的判断与转换
 */
public class JsonUtil {

	public static boolean isContainer(Object obj) {
		if (isList(obj) || isMap(obj)) {
			return true;
		}
		return false;
	}

	public static boolean isList(Object obj) {
		if (obj instanceof List) {
			return true;
		}
		return false;
	}

	public static  boolean isMap(Object obj) {
		if (obj instanceof Map) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> toList(Object obj) {
		return (List<Object>) obj;
	}

	@SuppressWarnings("unchecked")
	public static Map<Object,Object> toMap(Object obj) {
		return (Map<Object,Object>) obj;
	}
}
