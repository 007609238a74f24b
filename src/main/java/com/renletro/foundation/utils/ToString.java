/*
 * Turns objects into readable text. bean() sends numbers, strings, dates and booleans to their
 * formatters; any other object is expanded through its readable JavaBean properties using Commons
 * BeanUtils, and map(), collection() and array() call back into bean() for every element. date(),
 * number() and money() share two static formatters whose pattern changes per call, so each call
 * locks the formatter, applies its pattern and formats inside one synchronized block. throwable()
 * and exception() capture a stack trace as a string.
 */
package com.renletro.foundation.utils;

import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 把对象转换为字符串 <br>
 * 
 */
public class ToString {
	/**
	 * Shared by every date() call; SimpleDateFormat keeps the applied pattern as state, so it is
	 * only touched while locked.
	 */
	private static SimpleDateFormat dateFmt = new SimpleDateFormat();
	private static DecimalFormat numFmt = new DecimalFormat();

	public static String bean(Object bean) throws Exception {
		if (bean == null) {
			return "";
		}
		PropertyDescriptor[] descriptors;
		// Descriptors are read before the type dispatch, so they are fetched even for numbers,
		// strings, dates and booleans that never use them.
		descriptors = PropertyUtils.getPropertyDescriptors(bean);
		StringBuffer sb = new StringBuffer();
		Class<?> clz = bean.getClass();
		if (bean instanceof Number) {
			sb.append(number((Number) bean));
		} else if (bean instanceof String) {
			sb.append(((String) bean));
		} else if (bean instanceof Date) {
			sb.append(date((Date) bean, null));
		} else if (bean instanceof Boolean) {
			sb.append(String.valueOf(bean));
		} else {
			// Every bean has a "class" property; its Class value comes back through bean() and
			// renders as empty text here instead of expanding Class's own properties.
			if (!isIgnoreType(clz)) {
				sb.append("(");
				sb.append("Class=").append(clz.getName());
				for (int i = 0; i < descriptors.length; i++) {
					PropertyDescriptor des = descriptors[i];
					if (PropertyUtils.isReadable(bean, des.getName())) {
						sb.append(", ").append(des.getName()).append("=");
						Object proValue = PropertyUtils.getSimpleProperty(bean,
								des.getName());
						// The check uses the declared property type, not the runtime value, and
						// String.valueOf prints "null" for a missing simple value, while other
						// null values render as empty text through bean().
						if (isSimpleType(des.getPropertyType())) {
							sb.append(String.valueOf(proValue));
						} else if (proValue instanceof Map) {
							sb.append(ToString.map((Map) proValue));
						} else if (proValue instanceof Collection) {
							sb.append(ToString.collection((Collection) proValue));
						} else if (proValue instanceof Object[]) {
							sb.append(ToString.array((Object[]) proValue));
						} else {
							sb.append(bean(proValue));
						}
					}
				}
				sb.append(")");
			}
		}
		return sb.toString();
	}

	public static String array(Object[] array) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(bean(array[i]));
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public static String collection(Collection collection) throws Exception {
		return collection == null ? "[]" : ToString.array(collection.toArray());
	}

	public static String set(Set set) throws Exception {
		return set == null ? "[]" : ToString.array(set.toArray());
	}

	public static String map(Map map) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		if (map != null) {
			int index = 0;
			// index grows in the loop update, so ", " is written before every entry except the
			// first.
			for (Iterator<?> it = map.keySet().iterator(); it.hasNext(); index++) {
				Object key = it.next();
				if (index > 0) {
					sb.append(", ");
				}
				sb.append(bean(key));
				sb.append("=");
				sb.append(bean(map.get(key)));
			}

		}
		sb.append("}");
		return sb.toString();
	}

	public static boolean isSimpleType(Class<?> clz) {
		if (clz.equals(Integer.TYPE))
			return true;
		if (clz.equals(Integer.class))
			return true;
		if (clz.equals(Long.TYPE))
			return true;
		if (clz.equals(Long.class))
			return true;
		if (clz.equals(Byte.TYPE))
			return true;
		if (clz.equals(Byte.class))
			return true;
		if (clz.equals(Short.TYPE))
			return true;
		if (clz.equals(Short.class))
			return true;
		if (clz.equals(Boolean.TYPE))
			return true;
		if (clz.equals(Boolean.class))
			return true;
		if (clz.equals(Float.TYPE))
			return true;
		if (clz.equals(Float.class))
			return true;
		if (clz.equals(Double.TYPE))
			return true;
		if (clz.equals(Double.class))
			return true;
		if (clz.equals(String.class))
			return true;
		if (clz.equals(Date.class))
			return true;
		if (clz.equals(Timestamp.class))
			return true;
		return false;
	}

	public static boolean isIgnoreType(Class<?> clz) {
		if (clz.equals(Class.class))
			return true;
		return false;
	}

	public static String date(Date date, String fmt) {
		if (date == null)
			return null;
		// A date with no pattern, or one StringUtil.isNull rejects, is formatted as yyyy-MM-dd.
		if (StringUtil.isNull(fmt)) {
			fmt = "yyyy-MM-dd";
		}
		synchronized (dateFmt) {
			dateFmt.applyPattern(fmt);
			return dateFmt.format(date);
		}
	}

	public static String throwable(Throwable th) {
		StringWriter out = new StringWriter();
		th.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	public static String number(Number num) {
		synchronized (numFmt) {
			// No grouping and at most three fraction digits, so 123232300.1111111 prints as
			// 123232300.111.
			numFmt.applyPattern("##.###");
			return numFmt.format(num);
		}
	}

	public static String money(Number num, int per) {
		// For per=2 the pattern becomes "￥#,##0.00", so 1000.3321 formats as ￥1,000.33; per of 0
		// or less adds no decimal point and prints whole amounts.
		String fmt = "￥#,##0";
		if (per > 0)
			fmt += ".";
		for (int i = 0; i < per; i++) {
			fmt += "0";
		}
		synchronized (numFmt) {
			numFmt.applyPattern(fmt);
			return numFmt.format(num);
		}
	}

	/** 取得异常详细信息 */
	public static String exception(Throwable ex) {
		StringWriter out = new StringWriter();
		ex.printStackTrace(new PrintWriter(out));
		out.flush();
		return out.toString();
	}

	public static void main(String[] args) throws Exception {
		System.out.println(ToString.money(Double.valueOf(1000.3321), 2));
		System.out.println(ToString.number(Double.valueOf(123232300.1111111)));
		System.out.println(date(new Date(), null));
		System.out.println(bean(Double.valueOf(21111.111111111111111)));
	}
}
