/*
 * Opens connections directly through DriverManager using the driver_class, url, username and
 * password settings, read once from the configuration. The constructor loads the driver class and
 * rejects a missing driver or url, so a bad configuration fails when the profile is built.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.foundation.utils.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * 使用JDBC直连的方式
 * 
 */
class JDBCConnectionProvider implements ConnectionProvider {
	private String driver;
	private String url;
	private String username;
	private String password;

	JDBCConnectionProvider(ResourceConfig config) throws Exception {
		driver = config.getStringConfig("driver_class", null);
		if (StringUtil.isNull(driver)) {
			throw new Exception("请在配置中指定[driver_class]参数");
		}
		// Loading the class lets drivers that register themselves on class load join
		// DriverManager; a missing class throws ClassNotFoundException.
		Class.forName(driver);

		url = config.getStringConfig("url", null);
		if (StringUtil.isNull(url)) {
			throw new Exception("请在配置中指定[url]参数");
		}

		// Username and password may be absent and are then passed to DriverManager as null.
		username = config.getStringConfig("username", null);
		StringUtil.isNull(username);

		password = config.getStringConfig("password", null);
		StringUtil.isNull(password);
	}

	public Connection getConnection() throws Exception {
		// Each call opens a new physical connection.
		return DriverManager.getConnection(url, username, password);
	}
}
