package com.renletro.framework.freemarker;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * <p>封装会话作用域对象用于FreeMarker</p>
 *
 */
public class SessionFreemarkerWrapper {
    //会话属性
    private Map<String, Object> attrs = new HashMap<>();

    /**
     * 构造函数
     * @param session 会话,为空时没有属性
     */
    public SessionFreemarkerWrapper(HttpSession session){
        // Copies the attributes present at construction, like RequestFreemarkerWrapper.
        if(session == null){
            return;
        }
        Enumeration<String> keys = session.getAttributeNames();
        while(keys.hasMoreElements()){
        	String key = keys.nextElement();
        	attrs.put(key, session.getAttribute(key));
        }
    }

    /**
     * 取出会话属性
     * @return 会话属性
     */
    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
