/*
 * Carries a processor's outcome back to its caller: a status code where 0 means success, a flag
 * telling whether to stop the query, and an optional exception and message.
 */
package com.renletro.framework.commonquery.proc;

/**
 * 预/后处理器的执行结果
 */
public class ProcessResult {
	/**
	 * 0：成功，其他：失败
	 */
	private int result = 0;
	/**
	 * 是否停止查询
	 */
	private boolean isBreak = false;
	/**
	 * Both stay null unless the processor sets them.
	 */
	private Exception exception;
	private String message;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public boolean isBreak() {
		return isBreak;
	}

	public void setBreak(boolean isBreak) {
		this.isBreak = isBreak;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
