/*
 * Contract for a manager that yields a Boolean check, failing with BpmException.
 */
package com.renletro.bpm.core.expression;

import com.renletro.bpm.exception.BpmException;

public interface IBpmExpressionManager {
	Boolean checkValue() throws BpmException;
}
