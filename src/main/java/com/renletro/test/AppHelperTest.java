/*
 * Prints the result of StringUtil.unescape applied to a string holding %u-style escapes.
 */
package com.renletro.test;

import com.renletro.foundation.utils.StringUtil;

public class AppHelperTest {
	public static void main(String[] args) throws Exception {
		String str = "中文=%u4E2D%u6587";
		System.out.println(StringUtil.unescape(str));
	}
}
