/*
 * Wraps an object of type T so that a security checker can examine it.
 */
package com.renletro.bpm.core;

/**
 * 流程权限控制
 */
public interface IBpmSecurity<T> {

	public T getObject();
}
