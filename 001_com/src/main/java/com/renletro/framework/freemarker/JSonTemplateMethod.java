/*
 * Provides a FreeMarker template method that takes a JSON text and a path expression and returns
 * the result of JsonPath.read for that path. Both arguments pass through StringUtil.valueOf before
 * reading. A ParseException from reading the JSON is wrapped in a TemplateModelException.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.jsonpath.JsonPath;
import com.renletro.foundation.utils.MapBuilder;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.config.Query;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class JSonTemplateMethod implements TemplateMethodModelEx {

    /* (non-Javadoc)
     * @see freemarker.template.TemplateMethodModelEx#exec(java.util.List)
     */
    public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {
        // Fewer than two arguments stops template processing, and any argument after the second is
        // ignored.
        if (list.size() < 2) {
            throw new TemplateModelException("必需提供两个参数，如 ${json('a:{...}',$.a)}");
        }
        String json = StringUtil.valueOf(list.get(0));
        String path = StringUtil.valueOf(list.get(1));
        try {
            return JsonPath.read(json, path);
        } catch (ParseException e) {
            throw new TemplateModelException("解析Json数据发生错误", e);
        }
    }

    /**
     * Registered as "json", the method returns the items matched by '$.a[*]', which the list
     * directive iterates before passing each name to func.
     */
    public static void main(String[] args) throws Exception{
        String ftl = "<query exe='batchquery' id='RAM_QUERY'><stmt><![CDATA[<#list json(jsonStr,'$.a[*]') as i>"+
            "select '${func(i.name?string)}' from dual;</#list>]]></stmt></query>";
        Map<String, Object> params = MapBuilder.build().p("jsonStr", "{a:[{name:1},{name:2}]}");
        Query qry = Query.parse(ftl);
        qry.execute(params);
    }
}
