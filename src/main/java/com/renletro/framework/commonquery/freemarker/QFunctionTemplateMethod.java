/*
 * Template method that stores its first argument in the current QueryContext parameters under a
 * fresh name and returns a placeholder that refers to it, optionally typed and wrapped in a
 * function call.
 */
package com.renletro.framework.commonquery.freemarker;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 函数模版
 */
public class QFunctionTemplateMethod implements TemplateMethodModelEx {
    @Override
    public Object exec(List list) throws TemplateModelException {
        if (list.size() == 0) throw new TemplateModelException("请传入至少一个参数");
        Object v = list.get(0);
        String type = ""; // 处理类型
        String func = "";   // 处理函数
        if (list.size() > 1) {
            type = StringUtil.valueOf(list.get(1));
        }
        if (list.size() > 2) {
            func = StringUtil.valueOf(list.get(2));
        }
        QueryContext cxt = QueryContext.current();
        // The key is _ followed by a GUID, so separate calls do not share a key; for example (5,
        // "int") returns [_<guid> int], and with func like it returns [like(_<guid> int)].
        String vname = new StringBuilder("_").append(StringUtil.generateGUID()).toString();
        cxt.getParams().put(vname, v);
        return StringUtil.isNull(func) ? new StringBuilder("[").append(vname).append(" ").append(type).append("]").toString() :
                new StringBuilder("[").append(func).append("(").append(vname).append(" ").append(type).append(")]").toString();
    }
}
