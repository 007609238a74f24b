/*
 * Template method that returns StringUtil.toUnicode applied to the text form of its first
 * argument. With no arguments it returns null. If the conversion throws, the original argument
 * object is returned unchanged instead of failing the template.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * <p>将目标转换成unicode编码</p>
 *
 * @see EscapeTemplateMethod
 */
public class UnicodeTemplateMethod implements TemplateMethodModel {

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {
        if(list == null || list.size() == 0){
            return null;
        }

        String val = StringUtil.valueOf(list.get(0));

        try{
            return StringUtil.toUnicode(val);
        }catch(Exception e){
            return list.get(0);
        }
    }

}
