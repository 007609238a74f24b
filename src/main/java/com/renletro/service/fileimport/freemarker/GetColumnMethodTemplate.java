/*
 * FreeMarker method that returns the target field name mapped to a source column name. It reads a
 * per-thread map that must be set on the same thread beforehand.
 */
package com.renletro.service.fileimport.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

/**
 * 根据字段名称获取对应转换目标字段的名称
 *
 */
public class GetColumnMethodTemplate implements TemplateMethodModelEx {
    /**
     * Filled by GetMappingTemplate on the rendering thread.
     */
    private static ThreadLocal<Map<String,String>> mapLocal=new ThreadLocal<Map<String,String>>() ; 

    public Object exec(List list) throws TemplateModelException{
        if(null==list||list.size()==0){
            return "" ;
        }
        String key=StringUtil.valueOf(list.get(0));
        Map<String,String> map=mapLocal.get() ;
        if(map==null){
            return "";
        }
        // Returns null, not "", for a key that has no mapping.
        return map.get(key);
    }
    
    static void setColumnMap(Map<String,String> map){
        mapLocal.set(map);
    }

}
