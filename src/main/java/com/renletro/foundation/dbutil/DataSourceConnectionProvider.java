/*
 * Obtains connections from a DataSource found through JNDI, using the name in the datasource
 * setting or a built-in default. The lookup happens once in the constructor; each getConnection
 * asks that data source for a connection.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.ResourceConfig;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * 使用DataSource来管理连接
 * 
 */
class DataSourceConnectionProvider implements ConnectionProvider {
	private DataSource dataSource;
	private Context cxt;

	DataSourceConnectionProvider(ResourceConfig config) throws Exception {
		String dsName = config.getStringConfig("datasource",
				"java:comp/env/jdbc/costagency");
		cxt = new InitialContext();
		// A name bound to another type fails this cast; the profile only logs the failure, leaving
		// it without a provider.
		dataSource = (DataSource) cxt.lookup(dsName);
	}

	public Connection getConnection() throws Exception {
		return dataSource.getConnection();
	}

	/**
	 * 垃圾回收时关闭命名上下文
	 */
	@Override
	protected void finalize() throws Throwable {
		// Releases the naming context when the object is finalized.
		if (cxt != null) {
			cxt.close();
		}
	}
}
