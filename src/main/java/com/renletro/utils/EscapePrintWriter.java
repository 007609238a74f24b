package com.renletro.utils;

import java.io.PrintWriter;

/**
 * 对输出内容进行HTML转义的PrintWriter<br>
 * 包装一个PrintWriter,写入的字符中 &amp; &lt; &gt; 分别转义为 &amp;amp; &amp;lt; &amp;gt; 后再写入,
 * 使输出的文本在页面中按原样显示,不会被当作HTML标签解析<br>
 * 引号不转义,因此模板输出的JSON结构不受影响(用于PageListResult的escape参数)
 *
 */
public class EscapePrintWriter extends PrintWriter {

	public EscapePrintWriter(PrintWriter out) {
		super(out);
	}

	/**
	 * 返回字符对应的转义文本,不需要转义时返回null
	 */
	protected String escape(char c) {
		switch (c) {
		case '&':
			return "&amp;";
		case '<':
			return "&lt;";
		case '>':
			return "&gt;";
		default:
			return null;
		}
	}

	@Override
	public void write(int c) {
		String e = escape((char) c);
		if (e == null) {
			super.write(c);
		} else {
			super.write(e, 0, e.length());
		}
	}

	@Override
	public void write(char[] buf, int off, int len) {
		int start = off;
		int end = off + len;
		for (int i = off; i < end; i++) {
			String e = escape(buf[i]);
			if (e != null) {
				if (i > start) {
					super.write(buf, start, i - start);
				}
				super.write(e, 0, e.length());
				start = i + 1;
			}
		}
		if (end > start) {
			super.write(buf, start, end - start);
		}
	}

	@Override
	public void write(String s, int off, int len) {
		int start = off;
		int end = off + len;
		for (int i = off; i < end; i++) {
			String e = escape(s.charAt(i));
			if (e != null) {
				if (i > start) {
					super.write(s, start, i - start);
				}
				super.write(e, 0, e.length());
				start = i + 1;
			}
		}
		if (end > start) {
			super.write(s, start, end - start);
		}
	}
}
