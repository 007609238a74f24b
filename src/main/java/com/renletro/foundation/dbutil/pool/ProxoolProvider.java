/*
 * Registers a Proxool connection pool under a fixed alias, using the driver, URL and pool settings
 * from DBManager's configuration, and then serves connections through DriverManager under that
 * alias. The constructor loads the Proxool driver, collects the pool properties, and registers the
 * pool with a URL that joins the alias, the real driver class and the real URL. getConnection then
 * asks DriverManager for "proxool." plus the alias, which Proxool resolves to the registered pool.
 * Every instance uses the same alias, and finalize removes the pool only if this instance
 * registered it.
 */
package com.renletro.foundation.dbutil.pool;

import com.renletro.foundation.dbutil.ConnectionProvider;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.ResourceConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.proxool.ProxoolDriver;
import org.logicalcobwebs.proxool.ProxoolFacade;

/**
 * 基于Proxool实现的一个ConnectionProvider，从配置中获取相关的配置信息
 */
public class ProxoolProvider implements ConnectionProvider {
	private Log log = LogFactory.getLog(getClass());
	/**
	 * The same alias is used both to register the pool and to look it up.
	 */
	private String alias = "px_sunrise";
	private boolean registered = false;

	public ProxoolProvider() throws Exception {

		ResourceConfig config = DBManager.getConfig();

		// Loading the Proxool driver class registers it with DriverManager, so the proxool URLs
		// used here can be resolved.
		Class.forName(ProxoolDriver.class.getName());
		Properties info = new Properties();
		info.setProperty("user", config.getStringConfig("username", ""));
		info.setProperty("password", config.getStringConfig("password", null));

		// 真正的数据库驱动类
		String driverClass = config.getStringConfig("driver_class", null);

		// 数据库的URL位置
		String driverUrl = config.getStringConfig("url", null);

		// 最小连接数
		info.setProperty("proxool.minimum-connection-count", config
				.getStringConfig("proxool.min_conn", "5"));

		// 最大连接数
		info.setProperty("proxool.maximum-connection-count", config
				.getStringConfig("proxool.max_conn", "10"));

		// 最大连接时长，单位毫秒
		info.setProperty("proxool.maximum-connection-lifetime", config
				.getStringConfig("proxool.max_life_time", "3600000"));

		// 连接池心跳频率，单位毫秒
		info.setProperty("proxool.house-keeping-sleep-time", config
				.getStringConfig("proxool.test_time", "30000"));

		// 连接的测试语句
		info.setProperty("proxool.house-keeping-test-sql", config
				.getStringConfig("proxool.test_sql", ""));

		// With driver class D and URL U this produces "proxool.px_sunrise:D:U", which tells
		// Proxool which real driver and URL to use behind the alias.
		String url = new StringBuilder("proxool.").append(alias).append(":")
				.append(driverClass).append(":").append(driverUrl).toString();

		ProxoolFacade.registerConnectionPool(url, info);
		// The flag is set only after registration succeeds, so a constructor that fails earlier
		// leaves nothing for finalize to remove.
		registered = true;

		log.debug("Proxool连接池配置完成");
	}

	@Override
	public Connection getConnection() throws Exception {
		// Only the alias is needed here because the driver and URL were bound to it at
		// registration.
		return DriverManager.getConnection(new StringBuilder("proxool.").append(
				alias).toString());
	}

	@Override
	protected void finalize() throws Throwable {
		log.debug("销毁Proxool连接池");
		// Only the pool registered by this instance under its alias is removed.
		if (registered) {
			ProxoolFacade.removeConnectionPool(alias);
		}
	}

}
