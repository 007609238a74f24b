/*
 * Fills HTML form markup with values and edits tag attributes using regular expressions over the
 * raw text. fillFormItems runs three passes (inputs, then selects, then textareas), each copying
 * unmatched text and rewriting matched tags; getAttribute reads a tag's name or value, and
 * setAttribute and removeAttribute rewrite the opening tag. A table loaded at class initialisation
 * maps character codes to entity references for htmlEscape, while form values go through the fixed
 * five-character escapeValue. Attribute names are matched case-sensitively and must follow
 * whitespace.
 */
package com.renletro.foundation.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML工具
 */
public class HtmlUtil {
    /**
     * INPUT标签的正则表达式
     */
    private static final String INPUT_REG = "<input\\s*[^>]*>";
    /**
     * TEXTAREA标签的正则表达式
     */
    private static final String TEXTAREA_REG = "<textarea\\s*[^>]*>[^<]*</textarea>";
    /**
     * OPTION标签的正则表达式
     */
    private static final String OPTION_REG = "<option\\s*[^>]*>[^<]*</option>";
    /**
     * SELECT标签的正则表达式
     */
    private static final String SELECT_REG = "<select\\s*[^>]*>(" + OPTION_REG
            + ")*</select>";

    /**
     * html特殊字符索引表
     */
    public static Properties htmlCharacterReferencesProperties;
    /**
     * html特殊字符索引表
     */
    public static String[] htmlCharacterReferenceArray = new String[3000];
    /**
     * html特殊字符索引表
     */
    public static Map<String, Character> htmlCharacterReferenceMap =
            new HashMap<String, Character>(252);
    static {
        // Keys of the properties file are decimal character codes and values are entity names
        // without '&' and ';'; a non-numeric key makes Integer.parseInt throw and fails class
        // initialisation.
        htmlCharacterReferencesProperties =
                ResourceConfig
                        .getConfig("htmlCharacterReferences.properties").getParams();
        int referredChar;
        int index;
        String reference;
        for (Enumeration keys =
                htmlCharacterReferencesProperties.propertyNames(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            referredChar = Integer.parseInt(key);
            // Only codes below 1000 or from 8000 to 9999 fit the 3000-slot array; any other code
            // is skipped for both the array and the map.
            if (!((referredChar < 1000) || (referredChar >= 8000 && referredChar < 10000))) {
                continue;
            }

            // Codes 8000–9999 shift down by 7000 into slots 1000–2999, so 8200 lands at 1200;
            // htmlEscape uses the same mapping and must stay in step with it.
            index = (referredChar < 1000) ? referredChar : referredChar - 7000;
            reference = htmlCharacterReferencesProperties.getProperty(key);
            // The array keeps the full "&name;" form for escaping, while the map keys the bare
            // name to its character.
            htmlCharacterReferenceArray[index] = "&" + reference + ";";
            htmlCharacterReferenceMap.put(reference, new Character((char) referredChar));
        }
    }

    /**
     * 填充HTML表单中INPUT、TEXTAREA、SELECT类型的表单项
     * 
     * @param formHtml
     * @param itmeValues
     * @return
     */
    public static String fillFormItems(String formHtml,
            Map<String, String> itmeValues) {
        // Each pass takes the previous pass's output; values must not be null, since every pass
        // reads from it.
        String tmpStr = null;

        tmpStr = fillInputItems(formHtml, itmeValues);
        tmpStr = fillSelectItems(tmpStr, itmeValues);
        tmpStr = fillTextAreaItems(tmpStr, itmeValues);

        return tmpStr;
    }

    /**
     * 获取HTML标签的属性值
     * 
     * @param html
     * @param attr
     * @return
     */
    public static String getAttribute(String html, String attr) {
        // attr is placed into the regex unquoted. The name must follow whitespace and be directly
        // followed by '='; matching is case-sensitive. A quoted value is taken whole, spaces
        // included; an unquoted one stops at the first whitespace or '>' (the class also excludes '^').
        String attributePattern = "\\s+" + attr + "=(\"[^\"]*\"|'[^']*'|[^\\s^>]*)";
        // Only the first match is read. Its text is split on '=' and both quote characters, and
        // the first non-blank piece that is neither the attribute name nor contains '>' is the
        // value; for ` name="user"` the pieces are " name", "", "user", giving "user". No match
        // gives "".
        Pattern p = Pattern.compile(attributePattern);
        Matcher mtch = p.matcher(html);
        String attribute = null;
        if (mtch.find()) {
            attribute = mtch.group();
        }
        String attrVal = "";

        if (attribute != null) {
            String[] strs = attribute.split("=|'|\"");

            for (int i = 0; i < strs.length; i++) {
                if (strs[i] == null || strs[i].trim().length() == 0) {
                    continue;
                }
                if (attr.equalsIgnoreCase(strs[i].trim())) {
                    continue;
                }
                if (strs[i].trim().indexOf(">") != -1) {
                    continue;
                }
                attrVal = strs[i].trim();
                break;
            }
        }

        return attrVal;
    }

    /**
     * Rewrites attrName on each <tagName ...> opening tag whose attributes, read by getAttribute,
     * agree with every entry of params under StringUtil.isEquals; a null params map selects every
     * such tag. flag is set true again for each tag, and tags that fail the test are copied
     * unchanged.
     */
    public static String setAttribute(String html,
            String tagName,
            String attrName, Object attrValue, Map<String, String> params) {
        String pattern = "<" + tagName + "\\s*[^>]*>";
        Pattern p = Pattern.compile(pattern);
        Matcher mtch = p.matcher(html);
        String tag = null;
        int startIndex = -1;
        int endIndex = -1;
        int lastIndex = 0;
        boolean flag = false;
        StringBuffer sb = new StringBuffer();
        while (mtch.find()) {
            tag = mtch.group();
            flag = true;
            if (params != null) {
                for (Iterator<String> keys = params.keySet().iterator(); keys.hasNext();) {
                    String key = keys.next();
                    String val = getAttribute(tag, key);
                    if (!StringUtil.isEquals(val, params.get(key), true)) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                tag = setAttribute(tag, attrName, attrValue);
            }
            startIndex = mtch.start();
            endIndex = mtch.end();
            sb.append(html.substring(lastIndex, startIndex));
            sb.append(tag);
            lastIndex = endIndex;
        }
        sb.append(html.substring(lastIndex));
        return sb.toString();
    }

    /**
     * 设置HTML标签的属性值
     * 
     * @param html
     * @param attrName
     * @param attrValue
     * @return
     */
    public static String setAttribute(String html, String attrName, Object attrValue) {
        // Same name rules as getAttribute; a quoted value is matched whole, spaces included.
        String attributePattern = "\\s+" + attrName + "=(\"[^\"]*\"|'[^']*'|[^\\s^>]*)";
        // The first existing attrName is replaced whole and rewritten as a double-quoted value
        // after one space. If there is none, the attribute is inserted before the first "/>" or,
        // failing that, the first '>', e.g. `<br/>` with value "x" becomes `<br value="x"/>`; with
        // neither it is appended. attrValue is written as given, null as "", so escaping is left
        // to callers, as fillInputItems does with escapeValue.
        Pattern p = Pattern.compile(attributePattern);
        Matcher mtch = p.matcher(html);
        String tag = null;
        attrValue = attrValue == null ? "" : String.valueOf(attrValue);

        int startIndex = -1;
        int endIndex = -1;
        int index = -1;

        if (mtch.find()) {
            tag = mtch.group();
            startIndex = mtch.start();
            endIndex = mtch.end();

            return html.substring(0, startIndex)
                    + " " + attrName
                    + "=\"" + attrValue
                    + "\""
                    + html.substring(endIndex);
        }
        else {
            index = html.indexOf("/>");
            index = (index == -1 ? html.indexOf(">") : index);

            if (index == -1) {
                return html + " " + attrName + "=\"" + attrValue + "\"";
            }
            else {
                return html.substring(0, index) + " "
                        + attrName + "=\""
                        + attrValue + "\""
                        + html.substring(index);
            }
        }
    }

    /**
     * 剔除HTML标签的属性
     * 
     * @param html
     * @param attrName
     * @return
     */
    public static String removeAttribute(String html, String attrName) {
        // The name matches only as a whole attribute after whitespace, with or without a value;
        // quoted text (group 1) is skipped, so a value holding the word is left alone. Only the
        // first match is removed.
        String attributePattern = "(\"[^\"]*\"|'[^']*')|\\s+" + attrName
                + "(=(\"[^\"]*\"|'[^']*'|[^\\s^>]*))?(?=[\\s/>]|$)";
        // Each find lands either on a quoted string, which sets group 1 and is passed over, or on
        // the attribute itself. The loop stops at the first attribute match and the matcher keeps
        // that match for group(), start() and end(). The removed span includes the whitespace
        // before the name, so `<option selected value="a">` becomes `<option value="a">`.
        Pattern p = Pattern.compile(attributePattern);
        Matcher mtch = p.matcher(html);
        String tag = null;
        int startIndex = -1;
        int endIndex = -1;

        boolean found = false;
        while (!found && mtch.find()) {
            found = mtch.group(1) == null;
        }
        if (found) {
            tag = mtch.group();
            startIndex = mtch.start();
            endIndex = mtch.end();

            return html.substring(0, startIndex)
                    + html.substring(endIndex);
        }
        else {
            return html;
        }
    }

    /**
     * 填充INPUT标签的内容
     * 
     * @param formHtml
     * @param values
     * @return
     */
    public static String fillInputItems(String formHtml, Map<String, String> values) {
        // Each <input> is copied with the text before it. Its name picks the map entry and its
        // type, compared ignoring case, picks the treatment: text gets a value attribute only when
        // the map has the key, radio gets checked set or cleared, and checkbox and other types are
        // left as they are.
        Pattern pattern = Pattern.compile(INPUT_REG);
        Matcher matcher = pattern.matcher(formHtml);
        StringBuffer sb = new StringBuffer();
        String group = null;
        int startIndex = -1;
        int endIndex = -1;
        int lastIndex = 0;
        String paramId = null;
        String type = null;

        while (matcher.find()) {
            group = matcher.group();
            startIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(formHtml.substring(lastIndex, startIndex));
            paramId = getAttribute(group, "name");
            type = getAttribute(group, "type");
            String value = values.get(paramId);
            if ("text".equalsIgnoreCase(type) && values.containsKey(paramId)) {
                // A null entry gives null, which escapeValue returns as null and setAttribute
                // turns into "". Text inputs with no entry keep their value.
                sb.append(setAttribute(group, "value", escapeValue(values.get(paramId))));
            }
            else if ("checkbox".equalsIgnoreCase(type)) {
                // TODO CHECKBOX
                sb.append(group);
            }
            else if ("radio".equalsIgnoreCase(type)) {
                // A radio is checked when its own value attribute equals the map value under
                // StringUtil.isEquals, and every other radio loses checked.
                if (StringUtil.isEquals(value, getAttribute(group, "value"), true)) {
                    sb.append(setAttribute(group, "checked", "checked"));
                }
                else {
                    sb.append(removeAttribute(group, "checked"));
                }
            }
            else {
                sb.append(group);
            }
            lastIndex = endIndex;
        }
        sb.append(formHtml.substring(lastIndex));
        return sb.toString();
    }

    /**
     * 填充SELECT标签的内容
     * 
     * @param formHtml
     * @param values
     * @return
     */
    public static String fillSelectItems(String formHtml, Map<String, String> values) {
        // SELECT_REG only matches a select whose body is <option> elements placed back to back
        // with nothing between them, each holding text without '<'; other selects are not touched.
        // The name is read from the opening tag alone, so option attributes cannot supply it.
        Pattern pattern = Pattern.compile(SELECT_REG);
        Matcher matcher = pattern.matcher(formHtml);
        String group = null;
        String itemId = null;

        int startIndex = -1;
        int endIndex = -1;
        int lastIndex = 0;
        int index = -1;
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            group = matcher.group();
            startIndex = matcher.start();

            index = group.indexOf(">");
            itemId = getAttribute(group.substring(0, index + 1), "name");

            // Text before the select must be appended here, before lastIndex is reused below as a
            // position inside group; a null map value counts as "" when matching options.
            if (values.containsKey(itemId)) {
                sb.append(formHtml.substring(lastIndex, startIndex));
                String itemValue = values.get(itemId);
                itemValue = itemValue == null ? "" : itemValue;

                Pattern p1 = Pattern.compile(OPTION_REG);
                Matcher m1 = p1.matcher(group);
                String option = null;
                String optionValue = null;

                // From here lastIndex and startIndex index into group, and the first slice carries
                // the opening <select> tag; the outer lastIndex is restored from matcher.end()
                // after the loop.
                lastIndex = 0;
                while (m1.find()) {
                    option = m1.group();
                    startIndex = m1.start();
                    sb.append(group.substring(lastIndex, startIndex));
                    optionValue = getAttribute(option, "value");
                    index = option.indexOf(">");

                    // Option values are compared exactly. The matching option's opening tag gets
                    // selected="selected" and all others lose selected; then the option's text and
                    // closing tag are appended unchanged.
                    if (itemValue.equals(optionValue)) {
                        sb.append(setAttribute(option.substring(0, index + 1),
                                "selected", "selected"));
                    }
                    else {
                        sb.append(removeAttribute(option.substring(0, index + 1),
                                "selected"));
                    }

                    sb.append(option.substring(index + 1));
                    endIndex = m1.end();
                    lastIndex = endIndex;
                }
                // The only text after the last option in group is </select>, because the regex
                // allows nothing else there, so it is appended literally.
                sb.append("</select>");
            }
            else {
                sb.append(formHtml.substring(lastIndex, startIndex));
                sb.append(group);
            }
            endIndex = matcher.end();
            lastIndex = endIndex;

        }
        sb.append(formHtml.substring(lastIndex));
        return sb.toString();
    }

    /**
     * 填充TEXTAREA标签的内容
     * 
     * @param formHtml
     * @param values
     * @return
     */
    public static String fillTextAreaItems(String formHtml,
            Map<String, String> values) {
        // Only a textarea whose body contains no '<' matches. With a map entry, its opening tag is
        // kept and its body is replaced by the escaped value (null as ""); otherwise the whole
        // element is copied.
        Pattern pattern = Pattern.compile(TEXTAREA_REG);
        Matcher matcher = pattern.matcher(formHtml);
        StringBuffer sb = new StringBuffer();

        int startIndex = -1;
        int endIndex = -1;
        int index = -1;
        int lastIndex = 0;

        while (matcher.find()) {
            String group = matcher.group();
            startIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(formHtml.substring(lastIndex, startIndex));
            index = group.indexOf(">");
            String tmp = group.substring(0, index + 1);
            String paramId = getAttribute(tmp, "name");

            if (values.containsKey(paramId)) {
                sb.append(tmp);
                String dataValue = values.get(paramId);
                sb.append(dataValue == null ? "" : escapeValue(dataValue));
                sb.append("</textarea>");
            }
            else {
                sb.append(group);
            }
            lastIndex = endIndex;
        }
        sb.append(formHtml.substring(lastIndex));
        return sb.toString();
    }

    /**
     * 清除指定标签
     * 
     * @param html
     * @param tags
     * @return
     */
    public static String clearTags(String html, String... tags) {
        // Tag names are joined into one regex alternation, skipping those StringUtil.isNull
        // reports, and are used as regex text unquoted. With no names the group becomes "()",
        // which matches every opening and closing tag, as in main's call.
        String patterns = "";
        for (String t : tags) {
            if (!StringUtil.isNull(t)) {
                if (StringUtil.isNull(patterns)) {
                    patterns = "(" + t + ")";
                }
                else {
                    patterns += "|(" + t + ")";
                }
            }
        }

        patterns = "(" + patterns + ")";

        Pattern p = Pattern.compile("<" + patterns + "\\s*[^>]*>|</" + patterns + ">");
        Matcher matcher = p.matcher(html);

        int startIndex = -1;
        int endIndex = -1;
        int lastIndex = 0;
        StringBuffer sb = new StringBuffer();

        // Matched tags are dropped and their content kept. Text between tags is trimmed but the
        // text after the last tag is not, so main's sample becomes "aafffa123".
        while (matcher.find()) {
            String group = matcher.group();
            startIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(html.substring(lastIndex, startIndex).trim());
            lastIndex = endIndex;
        }
        sb.append(html.substring(lastIndex));
        return sb.toString();
    }

    /**
     * HTML转义处理
     * 
     * @param source
     * @return
     */
    public static String htmlEscape(String source) {
        // Characters with codes below 1000 or in 8000–9999 are looked up with the same index shift
        // as the static block; a null slot, or any other character, is copied as is. Null input
        // returns null.
        if (source == null) {
            return null;
        }
        int length = source.length();
        StringBuilder escaped = new StringBuilder(length * 2);
        for (int i = 0; i < length; ++i) {
            char character = source.charAt(i);
            String reference = null;
            if (character < 1000 || character >= 8000 && character < 10000) {
                int index = (character < 1000) ? character : character - 7000;
                String entityReference = htmlCharacterReferenceArray[index];
                reference = entityReference;
            }

            if (reference != null) {
                escaped.append(reference);
            }
            else {
                escaped.append(character);
            }

        }
        return escaped.toString();
    }

    /**
     * 转义表单值中的HTML特殊字符
     * 
     * @param value
     * @return
     */
    private static String escapeValue(String value) {
        // Replaces &, <, >, the double quote and the single quote with fixed references,
        // independent of the properties table; e.g. a<b becomes a&lt;b.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Null input short-circuits to null; everything else goes through HtmlCharacterEntityDecoder.
     */
    public static String htmlUnescape(String input) {
        if (input == null) {
            return null;
        }

        return new HtmlCharacterEntityDecoder(input).decode();
    }

    /**
     * Demo that prints the sample with every tag cleared, then escaped, then escaped and decoded
     * again.
     */
    public static void main(String[] args) throws Exception {
        String html =
                "aa<a a=123>fff</a>a<t name=\"123123\">                                           123                                                                </t>";
        System.out.println(clearTags(html));

        System.out.println(htmlEscape(html));
        System.out.println(htmlUnescape(htmlEscape(html)));
    }

}
