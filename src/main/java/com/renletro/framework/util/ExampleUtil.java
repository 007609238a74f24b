/*
 * Turns a map of request-style values into query criteria on a BaseExampleObject by calling its
 * criterion methods by name, then sets paging. Each key is either half of a _date_from/_date_to
 * pair, which becomes a Between, GreaterThanOrEqualTo or LessThanOrEqualTo call on the base field,
 * or a plain field whose value picks EqualTo or Like. Keys listed in NOTCONVERTFIELDLIST are
 * skipped, and the map's pageNum, pageSize and totalNum entries drive paging afterwards.
 */
package com.renletro.framework.util;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.BaseExampleObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExampleUtil
{

    /**
     * Operator tokens that join an and_ or or_ prefix to the same suffixes, such as EqualTo and
     * Like, that setExampleByMap appends to criterion method names.
     */
    public static final String IGNORE = "IGNORE";
    public static final String EQUALS = "and_EqualTo";
    public static final String NOT_EQUALS = "and_NotEqualTo";
    public static final String GREATER_THAN = "and_GreaterThan";
    public static final String GREATER_THAN_OR_EQUAL = "and_GreaterThanOrEqualTo";
    public static final String LESS_THAN = "and_LessThan";
    public static final String LESS_THAN_OR_EQUAL = "and_LessThanOrEqualTo";
    public static final String LIKE = "and_Like";
    public static final String OR_EQUALS = "or_EqualTo";
    public static final String OR_NOT_EQUALS = "or_NotEqualTo";
    public static final String OR_GREATER_THAN = "or_GreaterThan";
    public static final String OR_GREATER_THAN_OR_EQUAL = "or_GreaterThanOrEqualTo";
    public static final String OR_LESS_THAN = "or_LessThan";
    public static final String OR_LESS_THAN_OR_EQUAL = "or_LessThanOrEqualTo";
    public static final String OR_LIKE = "or_Like";
    /**
     * Shared list of map keys that setExampleByMap never turns into criteria. It is filled in the
     * static block, and because it is public and non-final, any caller may add keys, which changes
     * every later call.
     */
    public static List NOTCONVERTFIELDLIST = new ArrayList();
    public static List VAGUEFIELDLIST;

    /**
     * Method names are built as and, then the field with its first letter upper-cased, then the
     * operator: key "status" with value "A" calls andStatusEqualTo("A"). Criteria are added in
     * whatever order the map's key set yields.
     */
    public static void setExampleByMap(Map valueObj, BaseExampleObject exampleObj)
    {
        String operate = "Like";
        Iterator it = valueObj.keySet().iterator();
        // Both keys of a date pair go in here once the first is seen, so the partner key is not
        // processed a second time.
        java.util.Set dealSet = new java.util.HashSet();
        do
        {
            if(!it.hasNext())
                break;
            String fieldName = (String)it.next();
            if(!NOTCONVERTFIELDLIST.contains(new String(fieldName)) && !dealSet.contains(fieldName))
                if(StringUtils.contains(fieldName, "_date_from") || StringUtils.contains(fieldName, "_date_to"))
                {
                    // paired _date_from/_date_to keys become one range condition on the base field
                    String baseFieldName = StringUtils.replace(fieldName, "_date_from", "");
                    // The marker is matched anywhere in the key, and replace removes every
                    // occurrence, so "birth_date_to" gives base "birth". Both pair keys are then
                    // read; a missing one gives null.
                    baseFieldName = StringUtils.replace(baseFieldName, "_date_to", "");
                    dealSet.add((new StringBuilder(String.valueOf(baseFieldName))).append("_date_from").toString());
                    dealSet.add((new StringBuilder(String.valueOf(baseFieldName))).append("_date_to").toString());
                    Object valueStart = valueObj.get((new StringBuilder(String.valueOf(baseFieldName))).append("_date_from").toString());
                    Object valueEnd = valueObj.get((new StringBuilder(String.valueOf(baseFieldName))).append("_date_to").toString());
                    // Values here must be Strings or the cast fails. A value that does not parse
                    // as a datetime is retried with " 00:00" appended, so a bare date starts the
                    // range at that time.
                    if(valueStart != null)
                        if(DateUtil.stringToDatetime((String)valueStart) == null)
                            valueStart = DateUtil.stringToDatetime((new StringBuilder(String.valueOf((String)valueStart))).append(" 00:00").toString());
                        else
                            valueStart = DateUtil.stringToDatetime((String)valueStart);
                    // A bare end date is retried with " 23:59:59" appended, so the range covers
                    // that whole day.
                    if(valueEnd != null)
                        if(DateUtil.stringToDatetime((String)valueEnd) == null)
                            valueEnd = DateUtil.stringToDatetime((new StringBuilder(String.valueOf((String)valueEnd))).append(" 23:59:59").toString());
                        else
                            valueEnd = DateUtil.stringToDatetime((String)valueEnd);
                    // With base "birth", both bounds call andBirthBetween(start, end), a start
                    // alone calls andBirthGreaterThanOrEqualTo, and an end alone calls
                    // andBirthLessThanOrEqualTo. No bounds adds nothing, and a retry that still
                    // yields null drops that bound.
                    if(valueStart != null && valueEnd != null)
                        try
                        {
                            // NoSuchMethodException is swallowed, so a field without a matching
                            // criterion method is skipped; other exceptions propagate.
                            BeanUtils.invokePrivateMethod(exampleObj, (new StringBuilder("and")).append(StringUtil.toFirstLetterUppcase(baseFieldName)).append("Between").toString(), new Object[] {
                                valueStart, valueEnd
                            });
                        }
                        catch(NoSuchMethodException e) { }
                    else
                    if(valueStart != null && valueEnd == null)
                        try
                        {
                            BeanUtils.invokePrivateMethod(exampleObj, (new StringBuilder("and")).append(StringUtil.toFirstLetterUppcase(baseFieldName)).append("GreaterThanOrEqualTo").toString(), new Object[] {
                                valueStart
                            });
                        }
                        catch(NoSuchMethodException e) { }
                    else
                    if(valueStart == null && valueEnd != null)
                        try
                        {
                            BeanUtils.invokePrivateMethod(exampleObj, (new StringBuilder("and")).append(StringUtil.toFirstLetterUppcase(baseFieldName)).append("LessThanOrEqualTo").toString(), new Object[] {
                                valueEnd
                            });
                        }
                        catch(NoSuchMethodException e) { }
                } else
                {
                    Object value = valueObj.get(fieldName);
                    // continue jumps to the while(true) test, so the hasNext check at the top
                    // still ends the loop.
                    if(value == null)
                        continue;
                    if(value instanceof String)
                    {
                        // Whitespace-only strings become null and are skipped; other strings are
                        // passed on trimmed.
                        value = StringUtils.trimToNull((String)value);
                        if(value == null)
                            continue;
                        String temp = (String)value;
                        operate = "Like";
                        // Like is chosen only for a non-numeric string containing %: "12" and
                        // "abc" give EqualTo, while "ab%" gives Like.
                        if(StringUtils.isNumeric(temp))
                            operate = "EqualTo";
                        else
                        if(temp.indexOf("%") == -1)
                            operate = "EqualTo";
                        try
                        {
                            BeanUtils.invokePrivateMethod(exampleObj, (new StringBuilder("and")).append(StringUtil.toFirstLetterUppcase(fieldName)).append(operate).toString(), new Object[] {
                                value
                            });
                        }
                        catch(NoSuchMethodException e) { }
                    } else
                    {
                        // Non-string values are always matched with EqualTo.
                        try
                        {
                            BeanUtils.invokePrivateMethod(exampleObj, (new StringBuilder("and")).append(StringUtil.toFirstLetterUppcase(fieldName)).append("EqualTo").toString(), new Object[] {
                                value
                            });
                        }
                        catch(NoSuchMethodException e) { }
                    }
                }
        } while(true);
        // Each paging value must be an Integer when present, or the cast throws. Missing values
        // default to page 0, size 20 and total 0.
        Integer pageNumber = valueObj.get("pageNum") != null ? (Integer)valueObj.get("pageNum") : Integer.valueOf(0);
        Integer pageSize = valueObj.get("pageSize") != null ? (Integer)valueObj.get("pageSize") : Integer.valueOf(0x14);
        Integer totalNum = valueObj.get("totalNum") != null ? (Integer)valueObj.get("totalNum") : Integer.valueOf(0);
        exampleObj.setPosition(pageNumber.intValue(), pageSize.intValue());
        exampleObj.setTotalNum(totalNum.intValue());
    }

    /**
     * Runs once at class load, before any call, and fills the exclusion list with paging,
     * identifier and system keys.
     */
    static 
    {
        NOTCONVERTFIELDLIST.add(new String("indexId"));
        NOTCONVERTFIELDLIST.add(new String("checkid"));
        NOTCONVERTFIELDLIST.add(new String("indicator"));
        NOTCONVERTFIELDLIST.add(new String("sysPkName"));
        NOTCONVERTFIELDLIST.add(new String("sysTableName"));
        NOTCONVERTFIELDLIST.add(new String("serialVersionUID"));
        NOTCONVERTFIELDLIST.add(new String("pageNumber"));
        NOTCONVERTFIELDLIST.add(new String("pageNum"));
        NOTCONVERTFIELDLIST.add(new String("pageSize"));
        NOTCONVERTFIELDLIST.add(new String("totalNum"));
        VAGUEFIELDLIST = new ArrayList();
        VAGUEFIELDLIST.add(new String("customerName"));
    }
}
