/*
 * Snapshots all request attributes into a map when constructed, so attributes the request gains or
 * loses later are not reflected. getAttrs returns that same map, so callers see and share any
 * edits to it.
 */
package com.renletro.framework.freemarker;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>封装请求作用域对象用于FreeMarker</p>
 *
 */
public class RequestFreemarkerWrapper {
    //请求属性
    private Map<String, Object> attrs = new HashMap<>();

    /**
     * 构造函数
     * @param request 请求
     */
    public RequestFreemarkerWrapper(HttpServletRequest request){
        Enumeration<String> keys = request.getAttributeNames();
        while(keys.hasMoreElements()){
        	String key = keys.nextElement();
        	// Only the attribute references are copied; the values themselves are shared with the
        	// request.
        	attrs.put(key, request.getAttribute(key));
        }
    }

    /**
     * 取出请求属性
     * @return 请求属性
     */
    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
