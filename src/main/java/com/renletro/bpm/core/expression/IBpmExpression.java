/*
 * Contract for an expression that evaluates to a Boolean, failing with BpmException.
 */
package com.renletro.bpm.core.expression;

import com.renletro.bpm.exception.BpmException;

public interface IBpmExpression {
	Boolean checkValue() throws BpmException;
}
