/*
 * Template method that converts its first argument with StringUtil.toUnicode. It passes a map that
 * gives carriage return (13) and line feed (10) the texts \r and \n. No arguments return null, and
 * if conversion throws, the original argument is returned as is.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.utils.MapBuilder;
import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

public class UnicodeTemplateMethod implements TemplateMethodModel {
    /**
     * Keys are character codes, and the values are backslash escape texts.
     */
    private Map<Integer, String> MASKS = MapBuilder.build().p(13, "\\r").p(10, "\\n");
    public Object exec(List list) throws TemplateModelException {
        if (list == null || list.size() == 0) {
            return null;
        }
        try{
            return StringUtil.toUnicode(StringUtil.valueOf(list.get(0)), MASKS);
        }catch(Exception e){
            return list.get(0);
        }

    }

    public static void main(String[] args) throws Exception{
        UnicodeTemplateMethod u = new UnicodeTemplateMethod();
        System.out.println(StringUtil.toUnicode("中文\n换行\raaa", u.MASKS));
    }
}
