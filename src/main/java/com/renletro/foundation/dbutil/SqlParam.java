/*
 * Wraps a non-null date or timestamp value and binds it to a PreparedStatement position as DATE or
 * TIMESTAMP, according to its runtime type. Any other value is rejected when the object is
 * constructed.
 */
package com.renletro.foundation.dbutil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * <p>Description:定义用于进行SQL语句执行的参数代理类</p>
 */
public final class SqlParam<T> {

    private int sqlType = -1;

    private T param;

    /**
     * 构造函数
     */
    public SqlParam(T param) throws SQLException {
        if (param == null) {
            throw new SQLException("不能传入一个NULL的值，如要传入，请使用" + Null.class.getName() + "类");
        }
        this.param = param;

        // Timestamp is tested first because it extends java.util.Date and would otherwise be bound
        // as DATE.
        if (param instanceof Timestamp) {
            sqlType = Types.TIMESTAMP;
        } else if (param instanceof Date) {
            sqlType = Types.DATE;
        } else {
            throw new SQLException("暂时不支持其它的数据类型");
        }
    }

    /**
     * 将参数设定到PreparedStatement中的某一个特定的位置参数
     */
    public void setParam(PreparedStatement stmt, int index) throws SQLException {
        switch (sqlType) {
            case Types.DATE:
                // java.sql.Date also extends java.util.Date, so it reaches the DATE type and is
                // passed through unchanged; a plain java.util.Date is converted via its
                // millisecond value.
                if (param instanceof java.sql.Timestamp) {
                    stmt.setTimestamp(index, (Timestamp)param);
                } else if (param instanceof java.sql.Date) {
                    stmt.setDate(index, (java.sql.Date)param);
                } else {
                    // java.util.Date 需转换为 java.sql.Date
                    stmt.setDate(index, new java.sql.Date(((Date)param).getTime()));
                }
                break;
            case Types.TIMESTAMP:
                stmt.setTimestamp(index, (Timestamp)param);
                break;
            default:
                throw new SQLException("暂时不支持其它类型的使用");
        }
    }

}
