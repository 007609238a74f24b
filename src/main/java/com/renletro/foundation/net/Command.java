/*
 * Base for framed messages: subclasses give the type, code and body, and the extra block starts
 * null and is sent with zero length.
 */
package com.renletro.foundation.net;

/**
 *	通用指令结构
 *
 */
public abstract class Command {
	private byte[] reverseData = null;

	public abstract byte getType();

	public abstract int getCommand();

	public abstract void resolveBody(byte[] data);

	public abstract byte[] getBody();

	public byte[] getReverseData() {
		return reverseData;
	}

	public void setReverseData(byte[] reverseData) {
		this.reverseData = reverseData;
	}
}
