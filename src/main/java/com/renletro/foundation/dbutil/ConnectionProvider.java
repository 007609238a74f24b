/*
 * Supplies JDBC connections on demand to the database utilities through getConnection.
 */
package com.renletro.foundation.dbutil;

import java.sql.Connection;

public interface ConnectionProvider {
	
	/**
	 * 获得一个连接
	 */
	public Connection getConnection() throws Exception;

}
