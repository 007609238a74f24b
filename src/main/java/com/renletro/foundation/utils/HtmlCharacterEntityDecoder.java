/*
 * Scans the text once, copying characters and replacing each ampersand-to-semicolon reference that
 * decodeReference recognises. When a candidate is unknown or too long, the ampersand is kept and
 * scanning goes on at the next character.
 */
package com.renletro.foundation.utils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTML 字符引用解码：把 &amp;name;、&amp;#十进制; 和 &amp;#x十六进制; 还原为字符。
 * <p>
 * 实体名先查 {@link HtmlUtil#htmlCharacterReferenceMap}（由 htmlCharacterReferences.properties 装载），
 * 查不到时按 HTML 4 的标准实体名解码；都不认识的引用原样保留。
 */
public class HtmlCharacterEntityDecoder {

	/** 实体名的最大长度，超过的不当作引用 */
	private static final int MAX_REFERENCE_LENGTH = 10;

	private final String text;

	/**
	 * @param text 要解码的文本
	 */
	public HtmlCharacterEntityDecoder(String text) {
		this.text = text;
	}

	/**
	 * 解码
	 * 
	 * @return 解码后的文本，原文为 null 时返回 null
	 */
	public String decode() {
		if (text == null)
			return null;
		int len = text.length();
		StringBuilder sb = new StringBuilder(len);
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			if (c == '&') {
				int semi = text.indexOf(';', i + 1);
				// An empty name, as in &;, or a name over 10 characters is not tried, and the & is
				// copied literally.
				if (semi > i + 1 && semi - i - 1 <= MAX_REFERENCE_LENGTH) {
					String ref = text.substring(i + 1, semi);
					String decoded = decodeReference(ref);
					if (decoded != null) {
						sb.append(decoded);
						// Jumps past the semicolon only on success. On failure only the & is
						// copied, so a later & inside the same span can still start a reference.
						i = semi + 1;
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
	 * 解码一个引用（不含 &amp; 和 ;），不认识时返回 null
	 */
	private String decodeReference(String ref) {
		// ref is never empty here, because decode requires at least one character before the
		// semicolon.
		if (ref.charAt(0) == '#') {
			if (ref.length() < 2)
				return null;
			try {
				int cp;
				if (ref.charAt(1) == 'x' || ref.charAt(1) == 'X') {
					// &#x41; parses 41 in base 16 and gets 65. &#x; throws NumberFormatException
					// and is left alone. A signed value such as &#-5; parses but is then rejected
					// as an invalid code point.
					cp = Integer.parseInt(ref.substring(2), 16);
				} else {
					cp = Integer.parseInt(ref.substring(1));
				}
				// Values above U+10FFFF stay undecoded. toChars returns a surrogate pair for
				// values above U+FFFF, so &#128512; becomes two chars.
				if (!Character.isValidCodePoint(cp))
					return null;
				return new String(Character.toChars(cp));
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		// The loaded map is checked first, so its entries take precedence over the standard names.
		Character ch = HtmlUtil.htmlCharacterReferenceMap.get(ref);
		if (ch != null)
			return String.valueOf(ch.charValue());
		String entity = "&" + ref + ";";
		String decoded = StringEscapeUtils.unescapeHtml(entity);
		// unescapeHtml returns text it cannot decode unchanged, so equal strings mean the name is
		// unknown and the reference stays as written.
		return entity.equals(decoded) ? null : decoded;
	}
}
