/*
 * Checked exception that carries only a message; ExceptionFunction throws it.
 */
package com.renletro.framework.commonquery.func;

/**
 * 只用于定义创建function函数时抛出特定的异常
 */
public class FuncException extends Exception {
    public FuncException(String msg) {
        super(msg);
    }
}
