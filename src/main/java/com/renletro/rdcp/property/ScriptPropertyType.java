/*
 * Renders the value as FreeMarker first, then rewrites each $name(args)$ call into an
 * RDCP.invokeElement(...) script call. RegExUtil.process finds each match and hands it to match,
 * which appends the replacement to the given builder. Element names are resolved against the
 * template config of the current Context.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.RegExUtil;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.config.TemplateConfig;
import com.renletro.rdcp.config.TemplateElementConfig;
import com.renletro.rdcp.engine.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class ScriptPropertyType extends FreeMarkerPropertyType implements RegExUtil.RegExAdapter {

    /**
     * Matches a dollar, then a run of characters other than $, |, ^, ( and ), then a parenthesized
     * list with no ) inside, then a closing dollar.
     */
    private String patternStr = "\\$[^\\$|^\\(|^\\)]+\\([^\\)]*\\)\\$";

    /**
     * Splitting on $, parentheses and commas leaves the element name followed by its arguments.
     */
    private String splitPatternStr = "\\$|\\(|\\)|,";

    private Pattern pattern = Pattern.compile(patternStr);

    @Override
    public String getDescription() {
        return "脚本处理，支持区域调用语法";
    }

    @Override
    public String getName() {
        return "脚本属性";
    }

    @Override
    public String getCode() {
        return "script";
    }

    @Override
    public String processValue(Property property, Context cxt) {
        // FreeMarker runs first, so calls that templates produce are also rewritten by the regex
        // pass.
        String script = super.processValue(property, cxt);
        script = RegExUtil.process(script, pattern, this);
        return script;
    }

    /**
     * 经正则表达式匹配的值进入此方法，在此方法中解析区域调用的语法结构。
     * 
     * @param match  正则表达式匹配的源字符串，如
     *            $区域3('ABC',a,b)$，字符串中包含的小括号用于分离出区域名称与区域调用的参数
     * @param sb  利用此对象向正则表达式处理函数返回信息，比如将区域调用语法解析为js脚本
     */
    @Override
    public void match(String match, StringBuilder sb) {
        // For $区域3('ABC',a,b)$ the split gives "", "区域3", "'ABC'", "a", "b". The empty piece is
        // skipped, so eleName becomes 区域3 and the params become 'ABC', a and b.
        String[] splitResult = match.split(this.splitPatternStr);
        String eleName = null;
        String eleCode = null;
        List<String> params = new ArrayList<String>();
        for (String s : splitResult) {
            if (StringUtil.isNull(s)) {
                continue;
            }
            if (eleName == null) {
                eleName = s;
            } else {
                params.add(s);
            }
        }
        if (eleName == null) {
            return;
        }
        TemplateConfig template = Context.get().getTemplateConfig();
        Collection<TemplateElementConfig> eleList = template.getElements();
        TemplateElementConfig ele = null;
        for (TemplateElementConfig e : eleList) {
            // Only the name is trimmed before the lookup, and the first element with an equal name
            // wins.
            if (eleName.trim().equals(e.getName())) {
                eleCode = e.getCode();
                ele = e;
                break;
            }
        }
        if (eleCode == null) {
            // An unknown name appends nothing to the builder.
            return;
        }
        sb.append("RDCP.invokeElement('");
        sb.append(eleCode).append("'");
        // With one argument, '' is inserted before it. With two or more, only the first two are
        // kept, so the example becomes RDCP.invokeElement('code','ABC',a) and b is dropped.
        if (params.size() == 1) {
            sb.append(",''");
            sb.append(",");
            sb.append(params.get(0));
        } else if (params.size() >= 2) {
            sb.append(",");
            sb.append(params.get(0));
            sb.append(",");
            sb.append(params.get(1));
        }
        sb.append(")");

    }
}
