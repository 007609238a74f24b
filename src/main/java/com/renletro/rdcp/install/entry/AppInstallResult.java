/*
 * Holds an install outcome, SUCCESS or FAIL, plus accumulated error messages; Reflesh copies
 * another result's code and appends its messages.
 */
package com.renletro.rdcp.install.entry;

import java.util.ArrayList;
import java.util.List;

public class AppInstallResult {
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	private int result = SUCCESS;
	private List<String> exception = new ArrayList<String>();
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public List<String> getException() {
		return exception;
	}
	/**
	 * Appends to the message list instead of replacing it.
	 */
	public void setException(String exception) {
		this.exception.add(exception);
	}
	public void Reflesh(AppInstallResult result) {
		this.result = result.getResult();
		this.exception.addAll(result.getException());
	}
	
}
