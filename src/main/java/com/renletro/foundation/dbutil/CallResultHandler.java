/*
 * Callback that extracts a result of type T from an executed stored procedure call.
 */
package com.renletro.foundation.dbutil;

import java.sql.CallableStatement;

/**
 * 存储过程的结果处理
 * 
 *
 */
public interface CallResultHandler<T> {
	
    public T handle(CallableStatement cs) throws Exception;

}
