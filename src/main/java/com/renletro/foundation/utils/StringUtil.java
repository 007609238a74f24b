package com.renletro.foundation.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具类
 * <p>
 * 所有方法都是静态的，不抛出受检异常（会在静态初始化块和 FreeMarker 方法中调用）。
 * 转换类方法（getInt/getLong/getDate 等）在输入为空或格式不对时返回 null，调用方据此判断。
 */
public class StringUtil {

	/** generateRandomString 字符类型：数字 0-9 */
	public static final int RANDOM_NUMBER = 1;

	/** generateRandomString 字符类型：小写字母 a-z */
	public static final int RANDOM_LOWER_LETTER = 2;

	/** generateRandomString 字符类型：大写字母 A-Z */
	public static final int RANDOM_UPPER_LETTER = 3;

	private static final String NUMBERS = "0123456789";

	private static final String LOWER_LETTERS = "abcdefghijklmnopqrstuvwxyz";

	private static final String UPPER_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** JavaScript escape() 不转义的字符 */
	private static final String ESCAPE_SAFE_CHARS = "@*_+-./";

	/**
	 * Indexed by a 4-bit nibble, so digits come out upper-case: 0xE9 gives 'E' then '9'.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private static final Random RANDOM = new SecureRandom();

	/** matchPattern 用到的正则缓存 */
	private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<String, Pattern>();

	/**
	 * 判断字符串是否为空：null、空串或只含空白字符都算空
	 */
	public static boolean isNull(String str) {
		// String.trim removes every char up to U+0020, so a string of only tabs or other control
		// characters also counts as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 判断对象是否为空：null，或者其字符串形式为空（见 {@link #isNull(String)}）
	 */
	public static boolean isNull(Object obj) {
		return obj == null || isNull(obj.toString());
	}

	/**
	 * 取对象的字符串形式，null 返回空串（不会返回 "null"）
	 */
	public static String valueOf(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 去掉两端空白，null 返回空串
	 */
	public static String trim(String str) {
		return str == null ? "" : str.trim();
	}

	/**
	 * 比较两个字符串，两个都为 null 时相等
	 * 
	 * @param ignoreCase 是否忽略大小写
	 */
	public static boolean isEquals(String s1, String s2, boolean ignoreCase) {
		// With exactly one null the result is false; with two nulls it is true.
		if (s1 == null || s2 == null)
			return s1 == s2;
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

	/**
	 * 整个字符串是否匹配正则表达式，例如 "\\$\\{.*\\}" 匹配以 ${ 开始并以 } 结束的串。
	 * 字符串或表达式为 null 时返回 false
	 */
	public static boolean matchPattern(String str, String regex) {
		if (str == null || regex == null)
			return false;
		Pattern p = PATTERNS.get(regex);
		// Two threads missing at once both compile the same regex and the last put wins; the two
		// Patterns behave the same. A bad regex throws PatternSyntaxException to the caller and is
		// not cached.
		if (p == null) {
			p = Pattern.compile(regex);
			PATTERNS.put(regex, p);
		}
		// matches() requires the whole string to match, not just a part of it.
		return p.matcher(str).matches();
	}

	/**
	 * 转换为 Integer，空串或格式不对返回 null。"3.0" 这类整数值的小数形式也可以转换
	 */
	public static Integer getInt(String str) {
		BigDecimal d = getDecimal(str);
		if (d == null)
			return null;
		try {
			// intValueExact throws for any fractional part or a value outside the int range,
			// turning "3.5" and "2147483648" into null, while "3.0" and "1e2" give 3 and 100.
			return Integer.valueOf(d.intValueExact());
		} catch (ArithmeticException ex) {
			return null;
		}
	}

	/**
	 * 转换为 Long，空串或格式不对返回 null。"3.0" 这类整数值的小数形式也可以转换
	 */
	public static Long getLong(String str) {
		BigDecimal d = getDecimal(str);
		if (d == null)
			return null;
		try {
			// Same as getInt but with the long range, so "9223372036854775808" returns null.
			return Long.valueOf(d.longValueExact());
		} catch (ArithmeticException ex) {
			return null;
		}
	}

	/**
	 * 转换为 Double，空串或格式不对返回 null
	 */
	public static Double getDouble(String str) {
		if (isNull(str))
			return null;
		try {
			// Double.valueOf also accepts "NaN", "Infinity" and a trailing 'd' or 'f', and "1e400"
			// gives Infinity rather than null.
			return Double.valueOf(str.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * 转换为 Float，空串或格式不对返回 null
	 */
	public static Float getFloat(String str) {
		if (isNull(str))
			return null;
		try {
			return Float.valueOf(str.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * 转换为 Boolean（不区分大小写）：true/yes/y/on/1 为真，false/no/n/off/0 为假，其他返回 null
	 */
	public static Boolean getBoolean(String str) {
		if (isNull(str))
			return null;
		String s = str.trim().toLowerCase();
		if ("true".equals(s) || "yes".equals(s) || "y".equals(s) || "on".equals(s) || "1".equals(s))
			return Boolean.TRUE;
		if ("false".equals(s) || "no".equals(s) || "n".equals(s) || "off".equals(s) || "0".equals(s))
			return Boolean.FALSE;
		return null;
	}

	/**
	 * 按格式（SimpleDateFormat 格式，非宽松模式）把字符串转换为日期，空串或格式不对返回 null
	 */
	public static Date getDate(String str, String pattern) {
		if (isNull(str) || isNull(pattern))
			return null;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them over; parse(String) may stop before the end, so trailing text after a match is
			// ignored. A bad pattern throws IllegalArgumentException, which is caught below.
			fmt.setLenient(false);
			return fmt.parse(str.trim());
		} catch (ParseException ex) {
			return null;
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * 把分隔的整数串转换为整数数组，例如 "1,2,3"。不能转换的项被跳过；
	 * 空串、null 以及 "null" 返回空数组
	 */
	public static Integer[] getIntArray(String str, String delim) {
		if (isNull(str) || "null".equals(str.trim()))
			return new Integer[0];
		// StringUtils.split treats every character of delim as a separator and drops empty tokens,
		// so "1,,x,3" with "," yields [1, 3]; a null delim splits on whitespace.
		String[] items = StringUtils.split(str, delim);
		List<Integer> result = new ArrayList<Integer>(items.length);
		for (String item : items) {
			Integer i = getInt(item);
			if (i != null)
				result.add(i);
		}
		return result.toArray(new Integer[result.size()]);
	}

	/**
	 * 按 JavaScript 的 escape() 规则转义：字母、数字及 @*_+-./ 不变，
	 * 其余 0-255 的字符写成 %XX，其他字符写成 %uXXXX。null 返回空串
	 */
	public static String escape(String src) {
		return escape(src, "%");
	}

	/**
	 * 同 {@link #escape(String)}，但用指定的转义前缀代替 "%"。
	 * 前缀不是 "%" 时所有被转义的字符都写成 前缀+uXXXX，
	 * 例如前缀 "\\" 得到可以直接写进 JavaScript 字符串常量的 \\uXXXX
	 */
	public static String escape(String src, String escapeChar) {
		if (src == null)
			return "";
		if (escapeChar == null)
			escapeChar = "%";
		boolean shortForm = "%".equals(escapeChar);
		StringBuilder sb = new StringBuilder(src.length() * 3);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| ESCAPE_SAFE_CHARS.indexOf(c) != -1) {
				sb.append(c);
			} else if (c < 256 && shortForm) {
				// c is below 256 here, so two nibbles cover it.
				sb.append(escapeChar).append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			} else {
				// Four nibbles cover any char; a character outside the BMP is written as its two
				// surrogates, each as its own escape.
				sb.append(escapeChar).append('u').append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF])
						.append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			}
		}
		return sb.toString();
	}

	/**
	 * 按 JavaScript 的 unescape() 规则还原 %XX 和 %uXXXX，不合格式的 % 原样保留。
	 * 例如 "%u4E2D%u6587" 还原为 "中文"。null 返回 null
	 */
	public static String unescape(String src) {
		if (src == null)
			return null;
		StringBuilder sb = new StringBuilder(src.length());
		int len = src.length();
		int i = 0;
		while (i < len) {
			char c = src.charAt(i);
			if (c == '%') {
				// The %uXXXX form is tried first and needs six characters; if they are not all
				// hex, the %XX form is tried. If that fails too, the '%' is copied and the scan
				// moves on by one char; for example, "%u4E" at the end is too short for %u, and
				// "u4" is not hex, so the text stays as it is.
				if (i + 6 <= len && src.charAt(i + 1) == 'u') {
					int v = parseHex(src, i + 2, i + 6);
					if (v >= 0) {
						// The case of the hex digits does not matter, since Character.digit
						// accepts both.
						sb.append((char) v);
						i += 6;
						continue;
					}
				}
				if (i + 3 <= len) {
					int v = parseHex(src, i + 1, i + 3);
					if (v >= 0) {
						sb.append((char) v);
						i += 3;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * 转换字符串编码：按 fromCharset 取字节，再按 toCharset 组成字符串。
	 * 字符串为 null、任一编码为空、两个编码相同或编码不支持时原样返回
	 */
	public static String changeEncoding(String str, String fromCharset, String toCharset) {
		if (str == null || isNull(fromCharset) || isNull(toCharset)
				|| fromCharset.trim().equalsIgnoreCase(toCharset.trim()))
			return str;
		try {
			// Rebuilds text whose bytes were decoded with the wrong charset: text read as
			// ISO-8859-1 that was really UTF-8 comes back with ("ISO-8859-1", "UTF-8"), since
			// ISO-8859-1 maps each byte to one char and back. An unsupported name throws
			// UnsupportedEncodingException, answered by returning str.
			return new String(str.getBytes(fromCharset.trim()), toCharset.trim());
		} catch (UnsupportedEncodingException ex) {
			return str;
		}
	}

	/**
	 * 把非 ASCII 字符和控制字符转换为 \\uXXXX 形式，其余字符不变
	 */
	public static String toUnicode(String str) {
		return toUnicode(str, null);
	}

	/**
	 * 把非 ASCII 字符和控制字符转换为 \\uXXXX 形式，其余字符不变。
	 * masks 中列出的字符（键为字符编码）用对应的串代替，例如 13 → "\\r"、10 → "\\n"
	 */
	public static String toUnicode(String str, Map<Integer, String> masks) {
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length() * 2);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Masks are checked before the range test, so a mask can also replace a printable
			// ASCII char; Integer.valueOf(c) widens the char to its code, matching keys like 13.
			String mask = masks == null ? null : masks.get(Integer.valueOf(c));
			if (mask != null) {
				sb.append(mask);
			} else if (c < 0x20 || c > 0x7E) {
				sb.append("\\u").append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF])
						.append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 把文件名中 0-255 以外的字符按 UTF-8 编码写成 %XX，用于下载时的 Content-Disposition 头
	 */
	public static String toUtf8String(String str) {
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Chars up to 255, including space, '%' and Latin-1 letters, pass through untouched;
			// only higher chars are percent-encoded, so '中' becomes "%E4%B8%AD".
			if (c <= 255) {
				sb.append(c);
			} else {
				int end = i + 1;
				// 代理对要一起编码
				if (Character.isHighSurrogate(c) && end < str.length() && Character.isLowSurrogate(str.charAt(end)))
					end++;
				byte[] bs = str.substring(i, end).getBytes(StandardCharsets.UTF_8);
				for (byte b : bs) {
					// A negative byte sign-extends on the shift, but & 0xF keeps only the nibble,
					// so byte 0xE4 still gives "E4".
					sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
				}
				// The loop's i++ then lands on the char after the encoded char or pair.
				i = end - 1;
			}
		}
		return sb.toString();
	}

	/**
	 * 生成 32 位大写十六进制的唯一标识（不含 "-"）
	 */
	public static String generateGUID() {
		// The 36 UUID chars minus 4 hyphens leave 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/**
	 * 生成随机串，例如验证码
	 * 
	 * @param types 使用的字符类型：{@link #RANDOM_NUMBER}、{@link #RANDOM_LOWER_LETTER}、
	 *            {@link #RANDOM_UPPER_LETTER}，可组合；为空时用数字和字母
	 * @param length 长度
	 */
	public static String generateRandomString(int[] types, int length) {
		StringBuilder chars = new StringBuilder();
		if (types != null) {
			// Each listed type appends its set again, so duplicates add weight: {RANDOM_NUMBER,
			// RANDOM_NUMBER, RANDOM_LOWER_LETTER} gives a 46-char pool in which each digit has
			// chance 2/46. Unknown codes are ignored.
			for (int t : types) {
				switch (t) {
					case RANDOM_NUMBER:
						chars.append(NUMBERS);
						break;
					case RANDOM_LOWER_LETTER:
						chars.append(LOWER_LETTERS);
						break;
					case RANDOM_UPPER_LETTER:
						chars.append(UPPER_LETTERS);
						break;
					default:
						break;
				}
			}
		}
		// A null or empty types array, or one holding only unknown codes, falls back to the 62
		// digits and letters.
		if (chars.length() == 0)
			chars.append(NUMBERS).append(LOWER_LETTERS).append(UPPER_LETTERS);
		// A zero or negative length gives an empty string; Math.max keeps the initial capacity
		// from going negative, which StringBuilder rejects.
		StringBuilder sb = new StringBuilder(Math.max(length, 0));
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * 用分隔符连接字符串数组，null 元素按空串处理；数组为 null 返回 null
	 */
	public static String join(String[] strs, String separator) {
		return StringUtils.join(strs, separator);
	}

	/**
	 * 字符串的字节长度：0-255 的字符算 1，其他字符（如汉字）算 2。null 长度为 0
	 */
	public static int length(String str) {
		if (str == null)
			return 0;
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			// Counts UTF-16 units, so a character outside the BMP, stored as two surrogates,
			// counts 4.
			len += str.charAt(i) > 0xFF ? 2 : 1;
		}
		return len;
	}

	/**
	 * 首字母大写，例如 "userName" → "UserName"
	 */
	public static String toFirstLetterUppcase(String str) {
		if (str == null || str.length() == 0)
			return str;
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	private static BigDecimal getDecimal(String str) {
		if (isNull(str))
			return null;
		try {
			// Precision minus scale is the number of integer digits: "12345.67" has precision 7
			// and scale 2, giving 5; "1e25" has precision 1 and scale -25, giving 26, so it is
			// rejected. Text such as "1,000" throws NumberFormatException and also yields null.
			BigDecimal d = new BigDecimal(str.trim());
			// 整数部分超过 19 位的值 int/long 都放不下
			return d.precision() - d.scale() > 19 ? null : d;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static int parseHex(String s, int start, int end) {
		// Callers pass at most four digits, so v stays within 0xFFFF; -1 signals a non-hex char,
		// so "4E2D" gives 0x4E2D and "4G2D" gives -1.
		int v = 0;
		for (int i = start; i < end; i++) {
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0)
				return -1;
			v = (v << 4) | d;
		}
		return v;
	}
}
