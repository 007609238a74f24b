/*
 * Creates its own DBCP BasicDataSource for each instance from DBManager's configuration and
 * returns connections from that pool. String settings default to empty strings, and the pool sizes
 * default to 10, so with no settings the pool starts with 10 connections and allows at most 10
 * active.
 */
package com.renletro.foundation.dbutil.pool;

import com.renletro.foundation.dbutil.ConnectionProvider;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.ResourceConfig;

import java.sql.Connection;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于DBCP实现的一个ConnectionProvider，从配置中获取相关的配置信息
 */
public class DbcpProvider implements ConnectionProvider {
	private Log log = LogFactory.getLog(getClass());
	//数据库连接池对象
	private BasicDataSource ds = null;

	/**
	 * 构造函数实现从配置中读取数据库的驱动、用户名、密码、数据库的URL及连接池参数
	 */
	public DbcpProvider() throws Exception {
		ResourceConfig config = DBManager.getConfig();
		//创建数据库连接池对象，同时设置相关的参数
		ds = new BasicDataSource();
		ds.setDriverClassName(config.getStringConfig("driver_class", ""));
		ds.setUsername(config.getStringConfig("username", ""));
		ds.setPassword(config.getStringConfig("password", ""));
		ds.setUrl(config.getStringConfig("url", ""));
		ds.setInitialSize(config.getIntConfig("dbcp.init_conn", 10));
		ds.setMaxActive(config.getIntConfig("dbcp.max_active", 10));
		ds.setMaxIdle(config.getIntConfig("dbcp.max_idle", 10));
		// DBCP reads maxWait in milliseconds, so the default of 10 waits only 10 ms for a free
		// connection before failing.
		ds.setMaxWait(config.getIntConfig("dbcp.max_wait", 10));
		log.debug("DBCP连接池已经初始化");

	}

	/**
	 * 获取数据库连接。
	 */
	@Override
	public Connection getConnection() throws Exception {
		if (ds == null) {
			throw new Exception("DBCP连接池未能初始化，无法获取连接");
		}
		return ds.getConnection();
	}

}
