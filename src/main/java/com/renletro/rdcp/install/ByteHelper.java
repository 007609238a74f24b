package com.renletro.rdcp.install;

/**
 * 安装包中记录的长度前缀：4个字节的int，高位在前（big-endian）
 */
public class ByteHelper {
	/**
	 * int 所占字节数
	 */
	public static final int INT_BYTE_LENGTH = 4;
	
	/**
	 * int 转为4个字节，高位在前
	 * @param value
	 * @return
	 */
	public static byte[] int2byte(int value) {
		byte[] b = new byte[INT_BYTE_LENGTH];
		for(int i = 0; i < INT_BYTE_LENGTH; i++) {
			b[i] = (byte) (value >>> (8 * (INT_BYTE_LENGTH - 1 - i)));
		}
		return b;
	}
	
	/**
	 * 前4个字节（高位在前）转为 int
	 * @param b
	 * @return
	 */
	public static int byte2int(byte[] b) {
		int value = 0;
		for(int i = 0; i < INT_BYTE_LENGTH; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}
