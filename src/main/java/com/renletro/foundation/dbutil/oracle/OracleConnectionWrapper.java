/*
 * Wraps a connection so that check() runs a trivial query against DUAL, and any failure of that
 * query propagates as an exception.
 */
package com.renletro.foundation.dbutil.oracle;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.conn.ConnectionWrapper;

import java.sql.Connection;

/**
 * 检测连接的有效性
 * **/
public class OracleConnectionWrapper extends ConnectionWrapper {
	public OracleConnectionWrapper(Connection con) {
		super(con);
	}

	@Override
	protected void check() throws Exception {
		QueryRunner.queryResultSet(this, "SELECT 1 FROM DUAL", null);
	}
}
