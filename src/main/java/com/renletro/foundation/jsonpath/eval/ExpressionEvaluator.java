/*
 * Compares a node value with a literal from a path expression and picks the comparison by the
 * value's runtime type. Long, Integer and Double compare numerically with =, !=, <>, >, >=, < and
 * <=, while String supports only the equality tests.
 */
package com.renletro.foundation.jsonpath.eval;

/**
 * 节点与设定值进行比较判断
 */
public class ExpressionEvaluator {

	/**
	 * 返回两值的比较结果
	 * @param actual 待进行比较的值
	 * @param comparator 比较方式
	 * @param expected 设定值
	 * @return 比较成立返回true，否则返回false
	 */
	public static <T> boolean eval(T actual, String comparator, String expected) {
		// A null comparator throws NullPointerException here; expected is trimmed only once a
		// supported type is found.
		comparator = comparator.trim();
		if (actual instanceof Long) {
			Long a = (Long) actual;
			// The literal is parsed as the value's own type, so a Long value compared against
			// "2.5" throws NumberFormatException instead of returning false.
			Long e = Long.parseLong(expected.trim());
			if ("=".equals(comparator)) {
				if (a.longValue() == e.longValue()) return true;
				else return false;
			} else if ("!=".equals(comparator) || "<>".equals(comparator)) {
				if (a.longValue() != e.longValue()) return true;
				else return false;
			} else if (">".equals(comparator)) {
				if (a > e) return true;
				else return false;
			} else if (">=".equals(comparator)) {
				if (a >= e) return true;
				else return false;
			} else if ("<".equals(comparator)) {
				if (a < e) return true;
				else return false;
			} else if ("<=".equals(comparator)) {
				if (a <= e) return true;
				else return false;
			}
		} else if (actual instanceof Integer) {
			Integer a = (Integer) actual;
			Integer e = Integer.parseInt(expected.trim());
			if ("=".equals(comparator)) {
				if (a.intValue() == e.intValue()) return true;
				else return false;
			} else if ("!=".equals(comparator) || "<>".equals(comparator)) {
				if (a.intValue() != e.intValue()) return true;
				else return false;
			} else if (">".equals(comparator)) {
				if (a > e) return true;
				else return false;
			} else if (">=".equals(comparator)) {
				if (a >= e) return true;
				else return false;
			} else if ("<".equals(comparator)) {
				if (a < e) return true;
				else return false;
			} else if ("<=".equals(comparator)) {
				if (a <= e) return true;
				else return false;
			}
		} else if (actual instanceof Double) {
			Double a = (Double) actual;
			Double e = Double.parseDouble(expected.trim());
			if ("=".equals(comparator)) {
				// Double equality is exact: NaN never equals anything, itself included, and a
				// value of 0.30000000000000004 does not equal "0.3".
				if (a.doubleValue() == e.doubleValue()) return true;
				else return false;
			} else if ("!=".equals(comparator) || "<>".equals(comparator)) {
				if (a.doubleValue() != e.doubleValue()) return true;
				else return false;
			} else if (">".equals(comparator)) {
				if (a > e) return true;
				else return false;
			} else if (">=".equals(comparator)) {
				if (a >= e) return true;
				else return false;
			} else if ("<".equals(comparator)) {
				if (a < e) return true;
				else return false;
			} else if ("<=".equals(comparator)) {
				if (a <= e) return true;
				else return false;
			}
		} else if (actual instanceof String) {
			String a = (String) actual;
			expected = expected.trim();
			// One single quote is removed at each end, so "'abc'" compares as abc and a lone "'"
			// becomes the empty string.
			if (expected.startsWith("'")) expected = expected.substring(1);
			if (expected.endsWith("'")) expected = expected.substring(0, expected.length() - 1);
			if ("=".equals(comparator)) {
				return (a.equals(expected));
			} else if ("!=".equals(comparator) || "<>".equals(comparator)) {
				return (a.equals(expected) == false);
			}
		}
		// Reached for null values, for other types such as Float or Boolean, for an unknown
		// comparator, and for order comparisons on strings.
		return false;
	}
}
