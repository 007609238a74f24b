package com.renletro.foundation.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要
 */
public class MD5Encryptor {

	/**
	 * 计算字符串（UTF-8 编码）的 MD5 摘要
	 * 
	 * @param src 原文，null 返回 null
	 * @return 32 位小写十六进制串
	 */
	public static String encrypt(String src) {
		if (src == null)
			return null;
		return DigestUtils.md5Hex(src.getBytes(StandardCharsets.UTF_8));
	}
}
