/*
 * Security-specific ModuleException. super(code) passes an empty varargs array, and the two-string
 * form passes its message as message 0.
 */
package com.renletro.framework.module;

public class ModuleSecurityException extends ModuleException {

	public ModuleSecurityException(String code) {
		super(code);
	}

	public ModuleSecurityException(String code, String message) {
		super(code, message);
	}

	public ModuleSecurityException(String code, Throwable cause) {
		super(code, cause);
	}

	public ModuleSecurityException(String code, String message,
			Throwable cause) {
		super(code, cause, message);
	}

}
