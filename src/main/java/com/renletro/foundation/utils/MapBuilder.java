/*
 * A chainable HashMap. build() is the only way to get one, since the constructor is private, and
 * each p call puts a pair and returns the same map.
 */
package com.renletro.foundation.utils;

import java.util.HashMap;

public class MapBuilder<K,V> extends HashMap{

    private MapBuilder() {}

    /**
     * 设置一个参数
     * @param key
     * @param value
     * @return
     */
    public MapBuilder<K, V> p(K key,V value){
        this.put(key, value);
        return this;
    }
    
    /**
     * 获取一个参数Builder
     * @return
     */
    public static MapBuilder build(){
        return new MapBuilder();
        
    }
}
