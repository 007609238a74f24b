/*
 * Matches only the exact fragment "$" and returns its input unchanged, as the root step narrows
 * nothing.
 */
package com.renletro.foundation.jsonpath.filter;

import java.util.regex.Pattern;

/**
 * 匹配Json根节点$
 */
public class RootFilter extends JsonPathFilterBase {

	public static final Pattern PATTERN = Pattern.compile("\\$");  //创建一个模式(Pattern)，注意"\\$"是表示普通字符 "$"
	
	@Override
	public FilterOutput apply(FilterOutput input) {
		return input;
	}
}
