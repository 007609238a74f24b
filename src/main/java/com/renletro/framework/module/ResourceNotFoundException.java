/*
 * ModuleException subtype for missing resources that only forwards to the parent's constructors.
 * With code alone, every numeric placeholder is dropped.
 */
package com.renletro.framework.module;

public class ResourceNotFoundException extends ModuleException {

	public ResourceNotFoundException(String code) {
		super(code);
	}

	public ResourceNotFoundException(String code, String... messages) {
		super(code, messages);
	}

	public ResourceNotFoundException(String code, Throwable cause) {
		super(code, cause);
	}

	public ResourceNotFoundException(String code, Throwable cause,
			String... messages) {
		super(code, cause, messages);
	}
}
