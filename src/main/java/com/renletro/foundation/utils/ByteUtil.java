/*
 * Converts between an int and its big-endian bytes.
 */
package com.renletro.foundation.utils;

/**
 * 字节与整数的转换，字节序为高位在前（big-endian），与 DataInputStream.readInt 一致
 */
public class ByteUtil {

	/**
	 * 整数转换为 4 个字节，高位在前
	 */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * 4 个字节（高位在前）转换为整数。不足 4 个字节时按低位对齐，多出的字节只取前 4 个
	 */
	public static int bytesToInt(byte[] bytes) {
		if (bytes == null)
			return 0;
		int len = Math.min(bytes.length, 4);
		int value = 0;
		for (int i = 0; i < len; i++) {
			// Shifting left before each byte aligns short input to the low end, so {1, 2} gives
			// 0x0102, which is 258. Masking with 0xFF stops negative bytes from spreading sign
			// bits.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
