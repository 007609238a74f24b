/*
 * Holds business keys per process instance id in a shared static map, storing each one as
 * procInstId:key. For example, cacheBusinessKey("501", "ORD-7") stores "501:ORD-7"; popBusinessKey
 * returns and removes that value, while getBusinessKey leaves it in place.
 */
package com.renletro.bpm.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 存储业务关键字的缓存
 */
public class BpmCache {

	/**
	 * Static and synchronised; an entry stays until popBusinessKey removes it.
	 */
	private static Map<String, String> BUSINESS_KEY_CACHE = Collections.synchronizedMap(new HashMap<String, String>());
	
	public static void cacheBusinessKey(String procInstId, String busKey) {
		BUSINESS_KEY_CACHE.put(procInstId, procInstId + ":" + busKey);
	}
	
	public static String getBusinessKey(String procInstId) {
		return BUSINESS_KEY_CACHE.get(procInstId);
	}
	
	public static String popBusinessKey(String procInstId) {
		return BUSINESS_KEY_CACHE.remove(procInstId);
	}
}
