/*
 * Immutable header for an asynchronous response: a result code, a message and an alert flag, set
 * only through the constructors and read through getters.
 */
package com.renletro.framework.struts2;

import java.io.Serializable;

/**
 * 异步请求返回结果(JsonObject)的头信息<br>
 * code: 结果代码,0为成功; message: 提示信息; isAlert: 客户端是否弹出提示信息<br>
 * 输出格式: {"code":0,"message":"success","isAlert":false}
 *
 */
public class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 结果代码,0为成功 */
	private int code;

	/** 提示信息 */
	private String message;

	/** 客户端是否弹出提示信息 */
	private boolean isAlert = false;

	/**
	 * 构造不需要客户端弹出提示的头信息
	 */
	public Header(int code, String message) {
		// Passes false explicitly, so this form matches the field's default of no client alert.
		this(code, message, false);
	}

	public Header(int code, String message, boolean isAlert) {
		this.code = code;
		this.message = message;
		this.isAlert = isAlert;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean getIsAlert() {
		return isAlert;
	}
}
