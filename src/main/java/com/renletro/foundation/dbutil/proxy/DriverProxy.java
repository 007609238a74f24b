/*
 * Wraps a real JDBC Driver so that the connections it opens come back wrapped in configurable
 * proxy classes. The static initializer reads jdbcProxy.properties and loads the named driver
 * class. It then replaces the registered instance of that class in DriverManager with a
 * DriverProxy around it, and looks up the constructors of the connection, statement, prepared
 * statement, callable statement and result set proxies, which default to the classes in this
 * package. connect delegates to the wrapped driver and wraps its result with CONN_PROXY, and the
 * other Driver methods pass through unchanged. An exception anywhere in the static setup is only
 * logged, and every field that setup had not yet assigned stays null.
 */
package com.renletro.foundation.dbutil.proxy;

import com.renletro.foundation.utils.ResourceConfig;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * Driver代理类，实现日志等功能增强
 */
public class DriverProxy implements Driver {
	private static Log log = LogFactory.getLog(DriverProxy.class);
	private Driver driver = null;

	/**
	 * A class named in the configuration must declare a public constructor with exactly the
	 * parameter types requested below, or getConstructor throws and the remaining constructors are
	 * never looked up.
	 */
	protected static Constructor<ConnectionProxy> CONN_PROXY = null;
	protected static Constructor<StatementProxy> STMT_PROXY = null;
	protected static Constructor<PreparedStatementProxy> PS_PROXY = null;
	protected static Constructor<CallableStatementProxy> CALL_PROXY = null;
	protected static Constructor<ResultSetProxy> RS_PROXY = null;

	/**
	 * The class named by the "driver" key, which the no-argument constructor instantiates.
	 */
	protected static Class<Driver> DRIVER_CLASS = null;
	static {
		try {
			log.info("初始化DriverProxy");
			ResourceConfig config = ResourceConfig
					.getConfig("jdbcProxy.properties");
			String clzName = config.getStringConfig("driver", null);
			log.info(new StringBuilder("实际使用的Driver: ").append(clzName).toString());
			// A JDBC driver normally registers itself with DriverManager when its class is
			// initialized, and the loop below looks for that registered instance.
			DRIVER_CLASS = (Class<Driver>) Class.forName(clzName);

			Enumeration<Driver> drivers = DriverManager.getDrivers();

			// 用代理替换已注册的实际Driver
			while (drivers.hasMoreElements()) {
				Driver drv = drivers.nextElement();

				// Matches the exact class only, not subclasses, and the break means only the first
				// matching driver is replaced.
				if (drv.getClass().equals(DRIVER_CLASS)) {
					log
							.info(new StringBuilder(
									"注册DriverProxy，实际Driver: ").append(
									drv.getClass().getName()).toString());
					// The proxy is registered before the real driver is removed, so DriverManager
					// always has a driver that accepts the URL.
					DriverManager.registerDriver(new DriverProxy(drv));
					DriverManager.deregisterDriver(drv);
					break;
				}
			}

			clzName = config.getStringConfig("conn_proxy", ConnectionProxy.class
					.getName());
			CONN_PROXY = (Constructor<ConnectionProxy>) Class.forName(clzName)
					.getConstructor(Connection.class);

			clzName = config.getStringConfig("stmt_proxy", StatementProxy.class
					.getName());
			STMT_PROXY = (Constructor<StatementProxy>) Class.forName(clzName)
					.getConstructor(Connection.class, Statement.class);

			clzName = config.getStringConfig("ps_proxy",
					PreparedStatementProxy.class.getName());
			PS_PROXY = (Constructor<PreparedStatementProxy>) Class.forName(
					clzName).getConstructor(Connection.class,
					PreparedStatement.class, String.class);

			clzName = config.getStringConfig("call_proxy",
					CallableStatementProxy.class.getName());
			CALL_PROXY = (Constructor<CallableStatementProxy>) Class.forName(
					clzName).getConstructor(Connection.class,
					CallableStatement.class, String.class);

			clzName = config
					.getStringConfig("rs_proxy", ResultSetProxy.class.getName());
			RS_PROXY = (Constructor<ResultSetProxy>) Class.forName(clzName)
					.getConstructor(Statement.class, ResultSet.class);
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * 默认的构造函数，通过配置文件中的配置来获取实际的Driver实现类，然后创建Driver
	 */
	public DriverProxy() throws Exception {
		// Creates a new instance of the configured driver class instead of reusing the one found
		// in DriverManager.
		this(DRIVER_CLASS.newInstance());
	}

	/**
	 * @param driver
	 */
	public DriverProxy(Driver driver) {
		this.driver = driver;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return driver.acceptsURL(url);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Connection con = driver.connect(url, info);
		// 实际Driver不接受该URL时返回null，交由其他Driver处理
		if (con == null) {
			return null;
		}

		try {
			// The result is always the configured connection proxy wrapping the real connection,
			// and any reflection failure is rethrown as an SQLException with the original
			// exception as its cause.
			return CONN_PROXY.newInstance(con);
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	@Override
	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		return driver.getPropertyInfo(url, info);
	}

	@Override
	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Hello");
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
