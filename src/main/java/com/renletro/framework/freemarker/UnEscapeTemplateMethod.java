/*
 * Template method that passes the text form of its first argument to StringUtil.unescape. With no
 * arguments it returns null, whereas escape returns an empty string.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * <p>与escape方法用法类似</p>
 *
 * @see EscapeTemplateMethod
 */
public class UnEscapeTemplateMethod implements TemplateMethodModel {

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {
        if(list == null || list.size() == 0){
            return null;
        }

        String val = StringUtil.valueOf(list.get(0));
        return StringUtil.unescape(val);
    }

}
