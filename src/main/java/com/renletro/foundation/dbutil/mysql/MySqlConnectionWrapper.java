/*
 * Lets pooled MySQL connections be tested by running a trivial query through QueryRunner.
 */
package com.renletro.foundation.dbutil.mysql;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.conn.ConnectionWrapper;

import java.sql.Connection;

/**
 * <strong>ConnectionWrapper</strong> 的MySQL实现
 */
public class MySqlConnectionWrapper extends ConnectionWrapper {
    public MySqlConnectionWrapper(Connection con) {
        super(con);
    }

    @Override
    protected void check() throws Exception {
        // A failed "SELECT 1" round trip on this wrapper surfaces as an exception from check().
        QueryRunner.queryResultSet (this, "SELECT 1", null);
    }
}
