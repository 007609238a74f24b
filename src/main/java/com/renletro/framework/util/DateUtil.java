package com.renletro.framework.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

	/** 日期时间格式，按从长到短的顺序尝试 */
	private static final String[] DATETIME_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };

	/** getDate 能识别的格式：日期时间格式加上只有日期的格式 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/**
	 * 把文本转换为日期，可以是 "yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd HH:mm" 或 "yyyy-MM-dd"
	 * 
	 * @param text 文本
	 * @return 日期
	 * @throws ParseException 文本为空或不是上面任何一种格式
	 */
	public static Date getDate(String text) throws ParseException {
		Date d = parse(text, DATE_PATTERNS);
		if (d == null)
			throw new ParseException("不能识别的日期: " + text, 0);
		return d;
	}

	/**
	 * 把文本转换为日期时间，必须带时间："yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd HH:mm"。
	 * 只有日期（如 "2014-01-01"）或不能识别时返回 null
	 * 
	 * @param text 文本
	 * @return 日期时间或 null
	 */
	public static Date stringToDatetime(String text) {
		return parse(text, DATETIME_PATTERNS);
	}

	/**
	 * 依次按各格式（非宽松模式）解析，文本必须整个符合格式
	 */
	private static Date parse(String text, String[] patterns) {
		if (text == null)
			return null;
		String s = text.trim();
		if (s.length() == 0)
			return null;
		for (String p : patterns) {
			SimpleDateFormat fmt = new SimpleDateFormat(p);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = fmt.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		return null;
	}
}
