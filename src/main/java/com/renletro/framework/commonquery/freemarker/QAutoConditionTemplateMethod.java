/*
 * Builds a string of AND clauses from the JSON array in the _auto_condition_config query parameter
 * and writes it to the template output as a FreeMarker directive. An entry is skipped unless the
 * context parameters contain a key equal to its name. Each remaining entry has its column code
 * checked. Unless its method is a raw is null or is not null test, its name and type are checked
 * too. The entry then becomes an operator followed by a [name type] placeholder. Clauses appear in
 * the order of the array.
 */
package com.renletro.framework.commonquery.freemarker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 根据 _auto_condition_config 参数自动生成查询条件
 */
public class QAutoConditionTemplateMethod implements TemplateDirectiveModel {

    /**
     * Context whose parameters hold the config and decide which entries apply; when it is null,
     * execute writes nothing.
     */
    private QueryContext cxt = null;

    /**
     * A column code must start with a letter or underscore, followed only by letters, digits, _,
     * ., $ or #; spaces, quotes and parentheses fail the match and abort the directive.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.$#]*");

    /**
     * Matches is null or is not null in any letter case with free whitespace; only methods like
     * these are written into the SQL verbatim.
     */
    private static final Pattern RAW_METHOD_PATTERN = Pattern.compile("(?i)\\s*is\\s+(not\\s+)?null\\s*");

    // name and type go into a [name type] placeholder; these are the characters the placeholder accepts
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\w[^\\x00-\\xff]][\\w.[^\\x00-\\xff]]*");

    /**
     * A type may be empty or made of word characters only.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("\\w*");

    public QAutoConditionTemplateMethod(QueryContext cxt) {
        this.cxt = cxt;
    }

    @Override
    public void execute(Environment env, Map map, TemplateModel[] templateModels, TemplateDirectiveBody body) throws TemplateException, IOException {
        if (this.cxt == null) return;

        String configJson = StringUtil.valueOf(cxt.getParam("_auto_condition_config"));
        if (StringUtil.isNull(configJson)) return;

        StringBuilder sb = new StringBuilder();

        JSONArray array = JSON.parseArray(configJson);
        Map ps = cxt.getParams();

        for (Object o : array) {
            JSONObject jo = (JSONObject) o;
            String name = jo.getString("name");
            String code = jo.getString("code");
            String method = jo.getString("method");
            // A custom entry takes its operator from cmethod, which then goes through the same
            // checks as the built-in method names.
            if ("custom".equalsIgnoreCase(method)) {
                method = jo.getString("cmethod");
            }
            String type = jo.getString("type");
            // Only names present in the parameter map produce a clause, so filters the caller did
            // not send drop out.
            if (ps.containsKey(name)) {
                if (code == null || !CODE_PATTERN.matcher(code).matches()) {
                    throw new TemplateException("Invalid condition code", env);
                }
                // Raw null tests emit no placeholder, so name and type are validated only when a
                // placeholder will be written.
                boolean placeholder = method == null || !RAW_METHOD_PATTERN.matcher(method).matches();
                if (placeholder && (name == null || !NAME_PATTERN.matcher(name).matches()
                        || (type != null && !TYPE_PATTERN.matcher(type).matches()))) {
                    throw new TemplateException("Invalid condition name or type", env);
                }
                // Example: {name:age, code:t.age, method:largerin, type:int} with age present
                // appends " AND t.age>=[age int]".
                sb.append(" AND ");
                sb.append(code);
                if ("like".equalsIgnoreCase(method)){
                    sb.append(" [like(").append(name).append(" ").append(type).append(")]");
                } else if ("notlike".equalsIgnoreCase(method)){
                    sb.append(" not [like(").append(name).append(" ").append(type).append(")]");
                } else if ("start".equalsIgnoreCase(method)){
                    sb.append(" [startwith(").append(name).append(" ").append(type).append(")]");
                } else if ("end".equalsIgnoreCase(method)){
                    sb.append(" [endwith(").append(name).append(" ").append(type).append(")]");
                } else if ("larger".equalsIgnoreCase(method)){
                    sb.append(">[").append(name).append(" ").append(type).append("]");
                } else if ("less".equalsIgnoreCase(method)){
                    sb.append("<[").append(name).append(" ").append(type).append("]");
                } else if ("largerin".equalsIgnoreCase(method)){
                    sb.append(">=[").append(name).append(" ").append(type).append("]");
                } else if ("lessin".equalsIgnoreCase(method)){
                    sb.append("<=[").append(name).append(" ").append(type).append("]");
                } else if ("notequals".equalsIgnoreCase(method)){
                    sb.append("<>[").append(name).append(" ").append(type).append("]");
                } else if ("equals".equalsIgnoreCase(method)){
                    sb.append("=[").append(name).append(" ").append(type).append("]");
                } else {
                    // A method that is neither in the list above nor a null test aborts the
                    // directive instead of being written.
                    if (method == null || !RAW_METHOD_PATTERN.matcher(method).matches()) {
                        throw new TemplateException("Unsupported condition method", env);
                    }
                    sb.append(method);
                }
            }
        }

        env.getOut().write(sb.toString());
    }
}
