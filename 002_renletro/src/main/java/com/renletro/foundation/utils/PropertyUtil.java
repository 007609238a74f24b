/*
 * Classifies bean property types and reads property values. isSimpleProperty tests a type against
 * a fixed list of strings, dates, boxed numbers, Boolean and primitives, isExceptProperty tests it
 * against a list holding Class and Object, and getProperty hands the read to Commons BeanUtils
 * PropertyUtils.
 */
package com.renletro.foundation.utils;

import java.sql.Date;
import java.util.ArrayList;

import org.apache.commons.beanutils.PropertyUtils;

public class PropertyUtil
{
	private static ArrayList simpleTypes = new ArrayList();
	private static ArrayList exceptTypes = new ArrayList();
	
	/**
	 * Both lists are filled once at class load, and contains compares Class objects by equality,
	 * so a subclass such as java.sql.Timestamp does not match the java.sql.Date entry.
	 */
	static
	{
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
		simpleTypes.add(Integer.TYPE);
		simpleTypes.add(Long.TYPE);
		simpleTypes.add(Double.TYPE);
		simpleTypes.add(Float.TYPE);
		simpleTypes.add(Short.TYPE);
		simpleTypes.add(Byte.TYPE);
		simpleTypes.add(Boolean.TYPE);	
		exceptTypes.add(Class.class);
		exceptTypes.add(Object.class);
	}
	
	/**
	 * 判断是否是基本属性
	 */
	public static boolean isSimpleProperty(Class type)
	{
			return simpleTypes.contains(type);
	}

	/**
	 * 判断是否是排除属性
	 */
	public static boolean isExceptProperty(Class type)
	{
			return exceptTypes.contains(type);
	}
	
	public static Object getProperty(Object bean, String name) throws Exception
	{
			return PropertyUtils.getProperty(bean, name);
	}
}
