package com.renletro.foundation.dbutil;

import java.sql.ResultSet;

/**
 * <p>
 * Description: 用来处理JDBC结果集对象的接口
 * </p>
 *
 */

public interface ResultSetHandler<T> {

    /**
     * Processes the result set and returns the result.
     *
     */
    public T handle(ResultSet rs) throws Exception;
}
