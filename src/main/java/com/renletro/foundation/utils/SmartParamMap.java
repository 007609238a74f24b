package com.renletro.foundation.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
  * 智能参数集合 <br>
  * 1.能够取出指定类型参数<br>
  * 2.能够取出指定名称的单个参数和多个参数<br>
 */
public class SmartParamMap
{
    /**
     * 日期输入格式 <br>
     * 日期输入时,必须按照此模板来进行输入。年-月-日 <br>
     */
    public static final String DATE_INPUT_FORMAT = "yyyy-MM-dd";
    
    /**
     * 日期输入正则表达式
     */
    public static final String DATE_INPUT_PATTERN = "(19[0-9][0-9]|20[0-9][0-9])-([1-9]|0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])";
    
    /**
     * 时间输入格式 <br>
     * 时间输入时，必须按照此模板来进行输入。时:分:秒 <br>
     */
    public static String TIME_INPUT_FORMAT = "kk:mm:ss";
    
    /**
     * 时间输入格式的正则表达式
     */
    public static String TIME_INPUT_PATTERN = "(0[0-9]|1[0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])";
    
    /**
     * 日期时间输入格式 <br>
     * 日期时间的输入时,必须按照次格式来进行输入. 年-月-日 时:分:秒 <br>
     */
    public static String DATETIME_INPUT_FORMAT = DATE_INPUT_FORMAT + " " + TIME_INPUT_FORMAT;
    
    /*
     * |----------------------------------------------------------
     * |          Fields 
     * |----------------------------------------------------------
     */
    
    /**
     * 类型: Map(String, String[]) <br>
     */
    private static final int TYPE_STRING_ARRAY = 0;
    
    /**
     * 类型 Map(String, List[String]) <br>
     */
    private static final int TYPE_STRING_LIST = 1;
    
    /**
     * 
     * Map(String, String[]) 的参数结集合 <br>
     */
    private Map<String, String[]> stringMap;
    
    /**
     * 
     * Map(String, List[String]) 的参数集合 <br>
     */
    private Map<String, List<String>> listMap; 
    
    /**
     * 
     * 内部类型 <br>
     */
    private int type;
    
    /*
     * |----------------------------------------------------------
     * |          Constructor 
     * |----------------------------------------------------------
     */
    private SmartParamMap(int type) 
    {
        // The type tag decides which of the two maps is read; each factory sets exactly one map
        // and its matching tag, so the other map stays null.
        this.type = type;
    }
    
    /**
     * 构建 SmartParamMap 实例 <br>
     * @param params 
     * @return
     */
    public static SmartParamMap buildByStringArray(Map<String, String[]> params)
    {
        // The caller's map is kept by reference, not copied, so later changes to it show through
        // this instance. A null map gives a NullPointerException on the first lookup.
        SmartParamMap spm = new SmartParamMap(SmartParamMap.TYPE_STRING_ARRAY);
        spm.stringMap = params;
        return spm;
    }
    
    /**
     * 构建 SmartParamMap 实例 <br>
     * @param params 
     * @return
     */
    public static SmartParamMap buildByStringList(Map<String, List<String>> params)
    {
        SmartParamMap spm = new SmartParamMap(SmartParamMap.TYPE_STRING_LIST);
        spm.listMap = params;
        return spm;
    }
    
    /*
     * |----------------------------------------------------------
     * |          Getter for String Array 
     * |----------------------------------------------------------
     */
    
    /**
     * 取指定名称的多个String参数 <br>
     * @param name 
     * @return 参数数组<br>
     */
    public String[] getParameters(String name)
    {
        // An absent name gives different results by type: the array-backed form returns null,
        // while the list-backed form returns an empty array. Every caller below handles both.
        if(type == TYPE_STRING_ARRAY)
        {
            // This returns the array stored in the map, so writing into the result changes the
            // caller's map.
            return stringMap.get(name);
        }
        else if(type == TYPE_STRING_LIST)
        {
            List<String> strs = listMap.get(name);
            // The list is copied into a fresh array, so edits to the result do not reach the map.
            return strs == null ? new String[0] :  strs.toArray(new String[strs.size()]);
        }
        // This is reachable only with a tag other than the two set by the factories.
        return new String[0];
    }
    
    /**
     * 获取单个指定名称的参数 <br>
     * @param name
     * @return 如果没有找到返回null<br>
     */
    public String getParameter(String name)
    {
        String[] vals = getParameters(name);
        // Only the first value is used and later duplicates are ignored. A missing name and an
        // empty array both give null.
        return vals == null || vals.length == 0 ? null : vals[0];
    }
    
    /**
     * 取指定名称的单个Integer参数 <br>
     * @param name
     * @return Integer参数<br>
     */
    public Integer getIntParameter(String name)
    {
        String strParam = getParameter(name);
        // A missing parameter reaches the converter as null.
        return StringUtil.getInt(strParam);        
    }
    
    /**
     * 取指定名称的单个Float参数 <br>
     * @param name
     * @return Float参数<br>
     */
    public Float getFloatParameter(String name)
    {
        String strParam = getParameter(name);
        return StringUtil.getFloat(strParam);
    }
    
    /**
     * 取指定名称的单个Double参数 <br>
     * @param name
     * @return Double参数<br>
     */
    public Double getDoubleParameter(String name)
    {
        String strParam = getParameter(name);
        return StringUtil.getDouble(strParam);        
    }
    
    /**
     * 取指定名称的单个Long参数 <br>
     * @param name
     * @return Long参数<br>
     */
    public Long getLongParameter(String name)
    {
        String strParam = getParameter(name);
        return StringUtil.getLong(strParam);        
    }
    
    /**
     * 取指定名称的单个Boolean参数 <br>
     * @param name
     * @return Boolean参数<br>
     */
    public Boolean getBoolParameter(String name)
    {
        String strParam = getParameter(name);
        return StringUtil.getBoolean(strParam);        
    }
    
    /**
     * 获取指定的日期类型 <br>
     * @param name
     * @return 日期参数<br>
     */
    public Date getDateParameter(String name)
    {
        String strParam = getParameter(name);
        return StringUtil.getDate(strParam, DATE_INPUT_FORMAT);
    }
    
    /**
     * 获取日期时间参数 <br>
     * @param name 参数名称
     * @return 日期时间参数
     */
    public Date getDateTimeParameter(String name)
    {
        String strParam = getParameter(name);
        // DATETIME_INPUT_FORMAT was built once, when the class loaded, from the value
        // TIME_INPUT_FORMAT had then. Reassigning the public TIME_INPUT_FORMAT later changes
        // getTimeParameter but not this method.
        return StringUtil.getDate(strParam, DATETIME_INPUT_FORMAT);
    }
    
    /**
     * 获取时间参数 <br>
     * @param name 参数名称
     * @return 时间参数
     */
    public Date getTimeParameter(String name)
    {
        String strParam = getParameter(name);
        return StringUtil.getDate(strParam, TIME_INPUT_FORMAT);
    }
    
    /**
     * 获取多个整数参数 <br>
     * @param name 参数名称
     * @return Integer[] 参数范围 <br>
     */
    public Integer[] getIntParameters(String name)
    {
        String[] strParams = getParameters(name);
        // A null or empty lookup gives a zero-length array, never null. Otherwise there is one
        // element per raw value, in the same order.
        Integer[] intParams = new Integer[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getInt(strParams[i]);
        }
        return intParams;
    }

    /**
     * 获取浮点数参数列表 <br>
     * @param name 参数名称
     * @return 浮点数参数 <br>
     */
    public Float[] getFloatParameters(String name)
    {
        String[] strParams = getParameters(name);
        // As with the integer variant, the result has the same length and order as the raw values.
        Float[] intParams = new Float[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getFloat(strParams[i]);
        }
        return intParams;
    }
    
    /**
     * 获取双浮点数参数 <br>
     * @param name 参数名称
     * @return Double[] 双浮点数参数 <br>
     */
    public Double[] getDoubleParameters(String name)
    {
        String[] strParams = getParameters(name);
        Double[] intParams = new Double[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getDouble(strParams[i]);
        }
        return intParams;
    }
    
    /**
     * 获取长整型的参数 <br>
     * @param name 参数名称
     * @return Long[] 长整型参数 <br>
     */
    public Long[] getLongParameters(String name)
    {
        String[] strParams = getParameters(name);
        Long[] intParams = new Long[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getLong(strParams[i]);
        }
        return intParams;
    }
    
    /**
     * 获取boolean型的参数 <br>
     * @param name 参数名称
     * @return Boolean[] boolean数组 <br>
     */
    public Boolean[] getBoolParameters(String name)
    {
        String[] strParams = getParameters(name);
        Boolean[] intParams = new Boolean[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getBoolean(strParams[i]);
        }
        return intParams;
    }
    
    /**
     * 获取指定的日期数组<br>
     * @param name
     * @return 如果没有找到，返回Date数组的长度为0<br>
     */
    public Date[] getDateParameters(String name)
    {
        String[] strParams = getParameters(name);
        Date[] intParams = new Date[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getDate(strParams[i], DATE_INPUT_FORMAT);
        }
        return intParams;
    }
    
    /**
     * 获取指定的日期时间数组 <br>
     * @param name
     * @return  如果没有找到，返回Date数组的长度为0<br>
     */
    public Date[] getDateTimeParameters(String name)
    {
        String[] strParams = getParameters(name);
        Date[] intParams = new Date[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getDate(strParams[i], DATETIME_INPUT_FORMAT);
        }
        return intParams;
    }
    
    /**
     * 获取指定的时间数组 <br>
     * @param name
     * @return  如果没有找到，返回Date数组的长度为0<br>
     */
    public Date[] getTimeParameters(String name)
    {
        String[] strParams = getParameters(name);
        Date[] intParams = new Date[strParams == null ? 0 : strParams.length];
        for(int i=0;i<intParams.length;i++)
        {
            intParams[i] = StringUtil.getDate(strParams[i], TIME_INPUT_FORMAT);
        }
        return intParams;
    }
    
    
    
}
