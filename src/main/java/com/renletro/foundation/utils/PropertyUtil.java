/*
 * Resolves dotted paths such as "strs.1" against nested maps, lists, arrays and JavaBeans one
 * segment at a time, with the current value deciding how the next segment is read; beans go
 * through commons-beanutils PropertyUtils. Two fixed type lists back isSimpleProperty and
 * isExceptProperty.
 */
package com.renletro.foundation.utils;

import com.renletro.framework.core.LoginUser;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 属性工具类
 */
public class PropertyUtil {
    /**
     * Exact Class objects counted as simple values. contains compares by equality, so subclasses
     * and unlisted types such as Character do not count.
     */
    private static ArrayList simpleTypes = new ArrayList();
    /**
     * Types whose properties are ignored, checked the same exact-match way.
     */
    private static ArrayList exceptTypes = new ArrayList();
    
    static {
        simpleTypes.add(String.class);
        simpleTypes.add(java.sql.Date.class);
        simpleTypes.add(java.util.Date.class);
        simpleTypes.add(Integer.class);
        simpleTypes.add(Long.class);
        simpleTypes.add(Float.class);
        simpleTypes.add(Double.class);
        simpleTypes.add(Byte.class);
        simpleTypes.add(Short.class);
        simpleTypes.add(Boolean.class);
        simpleTypes.add(int.class);
        simpleTypes.add(long.class);
        simpleTypes.add(double.class);
        simpleTypes.add(float.class);
        simpleTypes.add(short.class);
        simpleTypes.add(byte.class);
        simpleTypes.add(boolean.class);
        exceptTypes.add(Class.class);
        exceptTypes.add(Object.class);
    }
    
    /**
     * 简单类型的属性
     * @param type
     * @return
     */
    public static boolean isSimpleProperty(Class type) {
        return simpleTypes.contains(type);
    }
    
    /**
     * 忽略（无用）的属性
     * @param type
     * @return
     */
    public static boolean isExceptProperty(Class type) {
        return exceptTypes.contains(type);
    }
    
    /**
     * 判断是否是数组对象
     * @param obj
     * @return
     */
    private static boolean isArray(Object obj){
        // Covers Object[], which takes in any array of references, plus six primitive array types;
        // char[] and boolean[] are not among them and fall through to the bean branch.
        if(obj instanceof Object[] || obj instanceof double[] || obj instanceof long[] || obj instanceof float[] || obj instanceof int[] || obj instanceof short[] || obj instanceof byte[]){
            return true;
        }
        return false;
    }

    /**
     * 对象属性
     * @param bean
     * @param name
     * @return
     */
    public static Object getProperty(Object bean, String name) throws Exception{
        // A null bean, or a name StringUtil.isNull reports, returns the bean unchanged, so main's
        // getProperty(root, "") prints root.
        String[] varNames = name.split("\\.");
        Object val = bean;
        if(val == null || StringUtil.isNull(name)){
            return val;
        }
        
        // Each trimmed segment replaces val; for "strs.1" on main's root, the map yields the list
        // and index 1 yields "world".
        for(int i = 0; i < varNames.length; i ++ ){
            String n = varNames[i].trim();
            
            // Map keys are looked up as strings, so a map keyed by Integer will not answer "0".
            if(val instanceof Map){
                val = ((Map)val).get(n);
            }else if (val instanceof List){
                //list集合
                Integer idx = StringUtil.getInt(n);
                // The segment must parse through StringUtil.getInt, and a null result throws with
                // the segment in the message; an out-of-range index throws from get.
                if(idx == null){
                    throw new Exception("不正确的下标值 ["+n+"]"); 
                }
                val = ((List)val).get(idx);
            } else if (isArray(val)){
                Integer idx = StringUtil.getInt(n);
                if(idx == null) {
                    throw new Exception("不正确的下标值 ["+n+"]"); 
                }
                    
                // Primitive elements come back boxed, so "strs2.1" on main's root returns Integer
                // 2.
                if(val instanceof Object[]) {
                    val = ((Object[])val)[idx.intValue()];
                } else if (val instanceof double[]){
                    val = ((double[])val)[idx.intValue()];
                } else if (val instanceof long[]){
                    val = ((long[])val)[idx.intValue()];
                } else if (val instanceof float[]){
                    val = ((float[])val)[idx.intValue()];
                } else if (val instanceof int[]){
                    val = ((int[])val)[idx.intValue()];
                } else if (val instanceof short[]){
                    val = ((short[])val)[idx.intValue()];
                } else if (val instanceof byte[]){
                    val = ((byte[])val)[idx.intValue()];
                }
               
             }
            else {
                // Any other value is treated as a bean, and the segment names the property read
                // through PropertyUtils.getProperty.
                val =  PropertyUtils.getProperty(val, n);
            }
        }
        
        return val;
    }
    
    /**
     * Demo that prints paths over a map holding a list and an int[], then the empty path on a
     * LoginUser.
     */
    public static void main(String[] args) throws Exception{
        java.util.Map root = new HashMap();

        List<String> strs=new ArrayList<String>();
        strs.add("hello");
        strs.add("world");
        root.put("strs", strs);
        root.put("strs2", new int[]{1,2,3});
        
        System.out.println(getProperty(root, ""));
        System.out.println(getProperty(root, "strs"));
        System.out.println(getProperty(root, "strs.0"));
        System.out.println(getProperty(root, "strs.1"));
        System.out.println(getProperty(root, "strs2.0"));
        System.out.println(getProperty(root, "strs2.1"));
        
        com.renletro.framework.core.LoginUser u = new com.renletro.framework.core.LoginUser();
        u.setName("test");
        System.out.println(getProperty(u, ""));
        
    }
}
