/*
 * Keeps the child nodes whose property, reached through a dotted path, passes a comparison with a
 * literal parsed from the fragment. The constructor splits the fragment with PATTERN. apply walks
 * ListPropertyFilter.children and uses its hasProperty and getProperty helpers. matches then picks
 * a long, double or string comparison for ExpressionEvaluator. The result is always a new
 * JSONArray, empty when nothing matches.
 */
package com.renletro.foundation.jsonpath.filter;

import com.alibaba.fastjson.JSONArray;
import com.renletro.foundation.jsonpath.eval.ExpressionEvaluator;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按条件取列表元素：[?(@.price < 10)]、[?(@.name = 'a')]、[?(@.a.b != "x")]
 * 比较符：= == != <> > >= < <=；数字按数值比较，字符串只支持相等与不等，
 * 值为null时写作 null。输入为Map时在其所有值中查找
 */
public class ListEvalFilter extends JsonPathFilterBase {

	/**
	 * Group 1 is the property path and stops before spaces, parentheses and comparison characters.
	 * == is listed before = and <= before <, so the two-character operator is tried first.
	 */
	public static final Pattern PATTERN = Pattern.compile("\\[\\s*\\?\\s*\\(\\s*@\\.([^\\s\\(\\)=!<>]+)\\s*(==|=|!=|<>|<=|>=|<|>)\\s*(.+?)\\s*\\)\\s*\\]");

	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

	private final String property;
	private final String comparator;
	private final String expected;

	public ListEvalFilter(String pathFragment) {
		Matcher m = PATTERN.matcher(pathFragment.trim());
		// Callers must pass only fragments that PATTERN accepts, otherwise the group calls below
		// throw IllegalStateException.
		m.matches();
		property = m.group(1);
		// == is folded into = so that equality has a single spelling when matches checks the
		// comparator.
		comparator = "==".equals(m.group(2)) ? "=" : m.group(2);
		String exp = m.group(3).trim();
		//双引号的字符串改为单引号形式，ExpressionEvaluator只去掉单引号
		if (exp.length() >= 2 && exp.startsWith("\"") && exp.endsWith("\"")) {
			exp = "'" + exp.substring(1, exp.length() - 1) + "'";
		}
		expected = exp;
	}

	@Override
	public FilterOutput apply(FilterOutput input) {
		JSONArray result = new JSONArray();
		for (Object item : ListPropertyFilter.children(input)) {
			// Nodes without the property are skipped even for != and <>, so [?(@.a != 1)] drops
			// elements that have no a.
			if (!ListPropertyFilter.hasProperty(item, property)) {
				continue;
			}
			if (matches(ListPropertyFilter.getProperty(item, property))) {
				result.add(item);
			}
		}
		return new FilterOutput(result);
	}

	private boolean matches(Object actual) {
		boolean quoted = expected.startsWith("'") && expected.endsWith("'") && expected.length() >= 2;
		// The bare word null is a literal. = matches only a null value, including a key that is
		// present but holds null. != and <> match any non-null value, and ordering comparators
		// never match.
		if ("null".equals(expected)) {
			if ("=".equals(comparator)) return actual == null;
			if ("!=".equals(comparator) || "<>".equals(comparator)) return actual != null;
			return false;
		}
		if (actual == null) {
			return false;
		}
		try {
			// A quoted expected value forces string comparison even for numeric nodes, so @.n =
			// '10' compares the text of the number.
			if (actual instanceof Number && !quoted) {
				Number n = (Number) actual;
				boolean integral = (n instanceof Integer || n instanceof Long || n instanceof Short
						|| n instanceof Byte || n instanceof BigInteger);
				// Integer-typed values compared with an integer literal are handled as long, which
				// stays exact beyond the range a double holds precisely. For example, 3 < 10
				// becomes eval(3L, "<", "10").
				if (integral && INTEGER.matcher(expected).matches()) {
					return ExpressionEvaluator.eval(Long.valueOf(n.longValue()), comparator, expected);
				}
				// Other numbers fall back to double, and so does a decimal literal such as 9.5
				// against an Integer.
				return ExpressionEvaluator.eval(Double.valueOf(n.doubleValue()), comparator, expected);
			}
			//字符串、布尔值等按字符串比较
			return ExpressionEvaluator.eval(String.valueOf(actual), comparator, expected);
		} catch (NumberFormatException e) {
			//设定值不是数字时，数字节点不匹配
			return false;
		}
	}
}
