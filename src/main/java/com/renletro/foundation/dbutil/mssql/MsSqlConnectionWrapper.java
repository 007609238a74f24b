/*
 * Lets pooled SQL Server connections be tested by running a trivial query through QueryRunner.
 */
package com.renletro.foundation.dbutil.mssql;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.conn.ConnectionWrapper;

import java.sql.Connection;

/**
 * <strong>ConnectionWrapper</strong> 的MSSqlServer实现
 */
public class MsSqlConnectionWrapper extends ConnectionWrapper {
    public MsSqlConnectionWrapper(Connection con) {
        super(con);
    }

    @Override
    protected void check() throws Exception {
        // A failed "SELECT 1" round trip on this wrapper surfaces as an exception from check().
        QueryRunner.queryResultSet (this, "SELECT 1", null);
    }
}
