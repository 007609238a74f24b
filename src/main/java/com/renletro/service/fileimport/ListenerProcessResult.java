/*
 * Reports the outcome of one listener call as an int code plus a message. A no-arg instance starts
 * at SUCCESS with a null message. The two-arg constructor accepts any code, and ERROR (-1) is just
 * one of the non-zero codes a caller may use.
 */
package com.renletro.service.fileimport;

/**
 * 导入事件监听器(IFileImportEventListener)每次被调用后返回的处理结果。
 * 代码为 0(SUCCESS) 表示处理成功；其他代码表示失败，其消息会被记入导入结果的错误列表。
 * 监听器也可以直接返回 null，视同成功。
 */
public class ListenerProcessResult {
	public static final int ERROR = -1;
	public static final int SUCCESS = 0;

	/** 处理结果代码，0 为成功 */
	private int code = SUCCESS;

	/** 处理结果消息 */
	private String message;

	public ListenerProcessResult() {
	}

	public ListenerProcessResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
