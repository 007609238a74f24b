/*
 * Variable adapter for the "CACHE" scope, backed by one static map shared by all instances; cache
 * and unCache fill it, getVariable reads it, and config does nothing.
 */
package com.renletro.framework.var;

import java.util.HashMap;
import java.util.Map;

public class CacheVariableAdapter implements IVariableAdapter {
    private static final Map<String, Object> CACHE = new HashMap<String, Object>();

    /**
     * Returns false, so VariableFactory resolves dotted paths itself.
     */
    public boolean eval() {
        return false;
    }

    @Override
    public String getScope() {
        return "CACHE";
    }

    @Override
    public Object getVariable(String name) {
        return CACHE.get(name);
    }

    @Override
    public void config(String name, AdapterConfig... configs) {

    }

    public static void cache(String name, Object obj) {
        CACHE.put(name, obj);
    }

    public static void unCache(String name) {
        CACHE.remove(name);
    }

}
