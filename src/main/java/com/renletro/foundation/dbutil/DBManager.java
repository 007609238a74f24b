/*
 * Hands out JDBC connections from named configuration profiles and runs a per-thread, nestable
 * transaction on one shared connection. Profiles sit in a static map keyed by the object they were
 * loaded from: a resource name, File, URL, Properties or a caller-chosen code. Each thread picks
 * one with setProfile, and every static lookup resolves it through the private getProfile. While a
 * transaction is open, getConnection returns its connection and close leaves that connection open.
 * The outermost commitTransaction or rollBackTransaction restores auto-commit and closes it, so
 * each beginTransaction needs a matching commit or rollback on the same thread.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.dbutil.conn.ConnectionWrapper;
import com.renletro.foundation.dbutil.mssql.MsSqlConnectionWrapper;
import com.renletro.foundation.dbutil.mysql.MySqlConnectionWrapper;
import com.renletro.foundation.dbutil.oracle.OracleConnectionWrapper;
import com.renletro.foundation.net.CryptManager;
import com.renletro.foundation.net.CryptUtil;
import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.FrameworkConfig;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import jodd.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据库连接管理类,用于获得连接对象和释放连接对象
 */
public class DBManager {

	public static final int DBMS_ORACLE = 0;

	public static final int DBMS_MYSQL = 1;

	public static final int DBMS_SQLSERVER = 2;

	public static final int DBMS_SYBASE = 3;

	public static final int DBMS_DB2 = 4;
	
	/**
	 * Key and resource name of the profile used when a thread has chosen none; it is loaded on
	 * demand if no profile exists yet.
	 */
	private static String defaultConfigRes = "jdbc.properties";

	private static Log log = LogFactory.getLog(DBManager.class);

	/**
	 * TransactionInfo对象保存在一个ThreadLocal中。
	 */
	private static ThreadLocal<TransactionInfo> threadLocal = new ThreadLocal<TransactionInfo>();
	
	/**
	 * Per-thread profile key set by setProfile; null selects the default resolution in getProfile.
	 */
	private static ThreadLocal<Object> profileKeyLocal=new ThreadLocal<Object>();
	
	/**
	 * Loaded profiles, keyed by the object that loaded them, so a later initialize or addProfile
	 * with an equal key replaces the earlier profile.
	 */
	private static Map<Object,Profile> profiles=Collections.synchronizedMap(new HashMap<Object,Profile>());
	
	/**
	 * Stores the profile under a caller-chosen code instead of the Properties object, so threads
	 * can select it with setProfile(sysCode).
	 */
	public static void addProfile(Properties properties,String sysCode){
		Profile p=new Profile(properties);
		profiles.put(sysCode, p);
	}
	
	public static void removeProfile( String sysCode){
		 profiles.remove(sysCode);
		
	}
	
	/**
	 * With no key: the default resource's profile if loaded, else that profile loaded now when the
	 * map is empty, else whichever profile the map's iteration yields first. With a key: the
	 * stored profile, or one built from the key when it is a File, Properties, URL or non-blank
	 * String; initialize stores it under that same key, so the final get finds it.
	 */
	private static synchronized Profile getProfile(){
		Object key=profileKeyLocal.get();
		if(key==null){
			if(profiles.containsKey(defaultConfigRes)){
				return profiles.get(defaultConfigRes);
			}else{
				if(profiles.size()==0){
					initialize(defaultConfigRes);
					return profiles.get(defaultConfigRes);
				}
				// Iterating a synchronized map's views requires holding the map's own lock.
				synchronized (profiles) {
					return profiles.values().iterator().next();
				}
			}
		}else{
			if(profiles.containsKey(key)){
				return profiles.get(key);
			}else{
				if(key instanceof File){
					initialize((File)key);
				}else if(key instanceof Properties){
					initialize((Properties)key);
				}else if(key instanceof URL){
					initialize((URL)key);
				}else if(key instanceof String){
					// A blank string key is cleared and the lookup rerun as if no key had been
					// set, e.g. setProfile("  ") resolves to the default profile.
					if(((String)key).trim().length()==0){
						setProfile(null);
						return getProfile();
					}
					initialize((String)key);
				}else{
					// Any other key type, such as an Integer code never registered through
					// addProfile, cannot be turned into a profile.
					throw new RuntimeException("不能获取配置信息");
				}
				
				return profiles.get(key);
			}

		}
	}
	
	/**
	 * Affects only the calling thread; the profile is loaded lazily on the next lookup, not here.
	 */
	public static void setProfile(Object key){
		profileKeyLocal.set(key);
	}
	
	/**
	 * Plain lookup with no lazy loading; returns null for keys not yet loaded.
	 */
	public static Profile getProfile(Object key){
		return profiles.get(key);
	}
	
	public static ResourceConfig getConfig(){
		return getProfile().config;
	}

	/**
	 * Each initialize overload builds a profile and stores it keyed by the argument itself;
	 * calling again with an equal key rereads the configuration and replaces the stored profile.
	 */
	public static void initialize(URL configUrl) {
		Profile p=new Profile(configUrl);
		profiles.put(configUrl, p);
	}
	
	public static void initialize(File file) {
		Profile p=new Profile(file);
		profiles.put(file, p);
	}

	public static void initialize(String resource) {
		Profile p=new Profile(resource);
		profiles.put(resource, p);
	}
	
	public static void initialize(Properties properties) {
		Profile p=new Profile(properties);
		profiles.put(properties, p);
	}

	public static int getDBMS() {
		return dbmsOf(getProfile().config);
	}

	/**
	 * Maps the "dbms" setting, trimmed and compared ignoring case, to a DBMS constant. A missing
	 * setting or an unknown value such as "postgres" yields DBMS_ORACLE, while " MySQL " yields
	 * DBMS_MYSQL.
	 */
	private static int dbmsOf(ResourceConfig config) {
		String dbms=config.getStringConfig("dbms", "oracle");
		if(dbms==null)
			return DBMS_ORACLE;
		else{
			if("mysql".equalsIgnoreCase(dbms.trim())){
				return DBMS_MYSQL;
			}else if("sqlserver".equalsIgnoreCase(dbms.trim())){
				return DBMS_SQLSERVER;
			}else if("sybase".equalsIgnoreCase(dbms.trim())){
				return DBMS_SYBASE;
			}else if("db2".equalsIgnoreCase(dbms.trim())){
				return DBMS_DB2;
			}else{
				return DBMS_ORACLE;
			}
		}
		
	}

	public static String getAppCharset(){
		return getProfile().APP_CHARSET;
	}
	public static String getDbCharset(){
		return getProfile().DB_CHARSET;
	}

	/**
	 * 获得表所属的scheme
	 * @see setting item : scheme
	 */
	public static String getScheme(String defaultScheme) {
		String scheme = getProfile().config.getStringConfig("scheme", defaultScheme);
		// Falls back to the login user name only on Oracle when StringUtil.isNull reports no
		// scheme; e.g. username "app" with no scheme setting gives "APP".
		if (StringUtil.isNull(scheme) && getDBMS() == DBMS_ORACLE) {
			scheme = getProfile().config.getStringConfig("username", null);
		}
		if (scheme != null) {
			scheme = scheme.toUpperCase();
		}
		return scheme;
	}

	/**
	 * 返回一个连接对象
	 * 
	 * @return 一个连接对象
	 */
	public static Connection getConnection() throws DBException {
		// Inside a transaction every caller on this thread shares the transaction connection;
		// otherwise each call gets a new connection from the thread's profile.
		TransactionInfo tran = threadLocal.get();
		if (tran != null && tran.isInTrans()) {
			return tran.getCon();
		} else {
			return getProfile().getConnection();
		}
	}

	/**
	 * 释放一个连接对象
	 * 
	 * @param con
	 *            被接释放的连接对象
	 */
	public static void close(Connection con) {
		TransactionInfo tran = threadLocal.get();
		// The transaction connection stays open so later statements in the transaction keep using
		// it.
		if (tran != null && tran.isInTrans() && tran.getCon().equals(con)) {
			log.debug("当前正处于事务当中，连接不能关闭，事务完成后将自动关闭连接");
		} else if (con == null) {
			return;
		} else {
			try {
				log.debug("关闭数据库连接");
				con.close();
			} catch (Exception e) {
				// Close failures are printed and swallowed, so callers never see an exception
				// here.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提交事务
	 * 
	 * @param con
	 *            要提交的连接对象
	 */
	public static boolean commit(Connection con) {
		// Failures are logged and reported as false instead of thrown; commitTransaction uses this
		// result to decide on a rollback.
		try {
			con.commit();
			return true;
		} catch (Exception ex) {
			log.error("提交事务失败", ex);
			return false;
		}
	}

	/**
	 * 回滚事务
	 * 
	 * @param con
	 *            要回滚的连接对象
	 */
	public static boolean rollBack(Connection con) {
		try {
			con.rollback();
			return true;
		} catch (Exception ex) {
			log.error("回滚事务失败", ex);
			return false;
		}
	}

	/**
	 * 开始事务(在同一个线程中，多次开始事务，会累积事务层次)
	 */
	public static void beginTransaction() throws DBException {
		// Only the first call on a thread opens a connection and turns off auto-commit,
		// remembering the old setting. Every call raises the depth by one, so two begins need two
		// commits or rollbacks.
		TransactionInfo tran = threadLocal.get();
		if (tran == null) {
			try {
				tran = new TransactionInfo();
				tran.setCon(getConnection());
				tran.setInTrans(true);
				tran.setAutoCommit(tran.getCon().getAutoCommit());
				tran.getCon().setAutoCommit(false);
				threadLocal.set(tran);
				log.debug("开始事务");
			} catch (Exception ex) {
				// Releases the connection obtained before the failure, if any; the thread-local is
				// set only on success, so a failed begin leaves the thread outside a transaction.
				DBManager.close(tran.getCon());
				throw new DBException(ex);
			}
		}
		tran.incTransDepth();
	}

	/**
	 * 提交事务
	 */
	public static void commitTransaction() throws DBException {
		TransactionInfo tran = threadLocal.get();
		if (tran == null || !tran.isInTrans()) {
			log.warn("当前不处于事务模式，无法提交事务");
		} else {
			// Only the call that brings the depth to zero commits; e.g. after two begins the first
			// commit just lowers the depth from 2 to 1.
			if (tran.decTransDepth() <= 0) {
				try {
					boolean committed = DBManager.commit(tran.getCon());
					if (!committed) {
						// Restoring auto-commit must not commit what the failed commit left.
						DBManager.rollBack(tran.getCon());
					}
					try {
						tran.getCon().setAutoCommit(tran.isAutoCommit());
					} finally {
						tran.setInTrans(false);
						DBManager.close(tran.getCon());
						threadLocal.set(null);
					}
					if (!committed) {
						// Raised after cleanup; the outer catch wraps it again, so callers receive
						// a DBException whose cause is this one.
						throw new DBException("提交事务失败");
					}
					log.debug("事务已提交");
				} catch (Exception ex) {
					throw new DBException(ex);
				}

			}
		}
	}

	/**
	 * 回滚事务
	 */
	public static void rollBackTransaction() throws DBException {
		TransactionInfo tran = threadLocal.get();
		if (tran == null || !tran.isInTrans()) {
			log.warn("当前不处于事务模式，无法回滚事务");
		} else {
			// A nested rollback only lowers the depth; the outermost one rolls back all work done
			// on the shared connection since beginTransaction.
			if (tran.decTransDepth() <= 0) {
				try {
					// The false result from a failed rollback is not checked here, so auto-commit
					// is still restored and the transaction ended.
					DBManager.rollBack(tran.getCon());
					tran.getCon().setAutoCommit(tran.isAutoCommit());
					tran.setInTrans(false);
					DBManager.close(tran.getCon());
					threadLocal.set(null);
					log.warn("事务已回滚");
				} catch (SQLException ex) {
					throw new DBException(ex);
				}
			}
		}
	}

	/**
	 * 获取事务信息。如果当前线程没有处于事务状态，将返回一个null
	 */
	public static TransactionInfo getTransactionInfo() {
		// Returns the live object, so callers can read recorded exceptions or share params during
		// the transaction.
		return threadLocal.get();
	}

	/**
	 * 有异常抛出
	 */
	protected static void exceptionThrew(Exception ex) {
		// Outside a transaction the exception is not recorded anywhere.
		TransactionInfo trans = threadLocal.get();
		if (trans != null) {
			trans.addException(ex);
		}
	}

	/**
	 * One loaded configuration plus the connection settings derived from it; "connecttype" decides
	 * how connections are opened, and JDBC parameters or the provider instance are cached after
	 * first use.
	 */
	public static final class Profile{

		private Object key;

		/* database resource */
		private ResourceConfig config = null;

		private DataSource ds = null;

		// Direct Connect Params
		private boolean isConfiged = false;

		private String driver;

		private String username;

		private String password;

		private String url;

		/**
		 * Read from "check_active_conn"; decides whether wrappers returned by getConnection have
		 * checking enabled.
		 */
		private Boolean checkActiveConn = false;

		// Provider Params
		private ConnectionProvider conProvider;
		
		private String DB_CHARSET = null;

		private String APP_CHARSET = null;
		
		Profile(String resource){
			config = ResourceConfig.getConfig(resource);
			initConfigs();
		}
		
		Profile(URL url){
			config = ResourceConfig.getConfig(url);
			initConfigs();
		}
		
		Profile(File file){
			config = ResourceConfig.getConfig(file);
			initConfigs();
		}
	
		Profile(Properties properties){
			config = ResourceConfig.getConfig(properties);
			initConfigs();
		}
		
		/**
		 * The charset values stay null when their settings are absent.
		 */
		private void initConfigs(){
			DB_CHARSET = config.getStringConfig("db_charset", null);
			APP_CHARSET = config.getStringConfig("app_charset", null);
			this.checkActiveConn = config.getConfig("check_active_conn", false);
		}
		
		
		/**
		 * 返回一个连接对象
		 * 
		 * @return 一个连接对象
		 */
		public Connection getConnection() throws DBException {
			Connection con = getOriginConnection();
			ConnectionWrapper wrapper = null;
			// The wrapper type follows the "dbms" setting of this profile.
			switch (DBManager.dbmsOf(config)) {
				case DBManager.DBMS_MYSQL: {
					wrapper = new MySqlConnectionWrapper(con);
					break;
				}
				// Sybase shares the SQL Server wrapper.
				case DBManager.DBMS_SQLSERVER:
				case DBManager.DBMS_SYBASE: {
					wrapper = new MsSqlConnectionWrapper(con);
					break;
				}
				// DB2 has no wrapper of its own here and gets the Oracle one, as does any
				// unrecognised value.
				case DBManager.DBMS_ORACLE:
				default: {
					wrapper = new OracleConnectionWrapper(con);
				}
			}
			return checkActiveConn ? wrapper.enableCheck() : wrapper.disableCheck();
		}
		
		private Connection getOriginConnection() throws DBException {
			// A missing "connecttype" or "jdbc" opens a direct connection, "datasource" uses JNDI
			// and "provider" a ConnectionProvider, all compared ignoring case; any other value is
			// rejected.
			String connectType = config.getStringConfig("connecttype", null);
			if (connectType == null) {
				return getDirectConnection(); // 默认直连方式
			} else if ("datasource".equalsIgnoreCase(connectType)) {
				return getDataSourceConnection();
			} else if ("jdbc".equalsIgnoreCase(connectType)) {
				return getDirectConnection();
			} else if ("provider".equalsIgnoreCase(connectType)) {
				return getProviderConnection();
			} else {
				throw new DBException("请在配置中指定 [connecttype] 参数");
			}
		}
		
		/**
		 * 获取直连数据库的连接
		 */
		private Connection getDirectConnection() throws DBException {
			if (config == null)
				DBManager.initialize(defaultConfigRes);
			Connection con = null;
			try {
				long st = System.currentTimeMillis();
				// Driver loading, URL and credentials are resolved once and reused by later calls
				// while isConfiged is true.
				if (!isConfiged) {
					driver = config.getStringConfig("driver_class", null);
					if (StringUtil.isNull(driver)) {
						throw new Exception("请在配置中指定[driver_class]参数");
					}
					Class.forName(driver);
					url = config.getStringConfig("url", null);
					if (StringUtil.isNull(url)) {
						throw new Exception("请在配置中指定[url]参数");
					}
					username = config.getStringConfig("username", null);
					StringUtil.isNull(username);
					password = config.getStringConfig("password", null);
					StringUtil.isNull(password);
					String isPwdEncrypt = "false";
					boolean frameworkStarted = true;
					try {
						isPwdEncrypt = FrameworkConfig.getInstance().getParam("database-password-encrypt", "false");
					} catch (RuntimeException e) {
						// 框架未启动（如桌面助手 RDCPHelperApplication）：密码按原文使用，框架启动后重新读取
						frameworkStarted = false;
					}
					// With the flag "true" the password is Base64-decoded and decrypted with
					// CryptManager's private key; if that fails the error is logged and the
					// configured value is used as written.
					if(isPwdEncrypt.equals("true")){
						try {
						byte[] pwBytes = Base64.decode(password);
						byte[] pwReverse = CryptUtil.decryptWithPrivateKey(pwBytes, CryptManager.getPrivatekey(), CryptManager.DEFAULT_CIPHER_STRENGTH);
						password = new String(pwReverse);
						} catch (Exception e) {
							log.error("解密数据库密码失败.", e);
						}
					}
					isConfiged = frameworkStarted;
				}
				// A new connection is opened on every call; no pooling happens here.
				con = DriverManager.getConnection(url, username, password);
				if (con == null)
					log.error("不能连接到数据库!");
				// Integer division by 1000 reports whole seconds, so a 1500 ms connect logs 1.
				log.debug("获取数据库连接总共花费时间：" + (System.currentTimeMillis() - st) / 1000 + "秒");
			} catch (Exception e){
				throw new DBException(e);
			}
			return con;
		}
		
		/**
		 * 获取数据源的连接
		 */
		private Connection getDataSourceConnection() throws DBException {
			if (config == null)
				DBManager.initialize(defaultConfigRes);
			try {
				// The JNDI lookup runs on every call; nothing is cached between calls.
				String dsName = config.getStringConfig("datasource", "java:comp/env/jdbc/costagency");
				Context cxt = new InitialContext();
				DataSource ds = (DataSource) cxt.lookup(dsName);
				cxt.close();
				return ds.getConnection();
			} catch (Exception ex) {
				// Only the cause's message is kept in the thrown exception.
				throw new DBException("连接数据库失败：" + ex.getMessage());
			}
		}		
		
		/**
		 * 通过ConnectionProvider获取连接
		 */
		private Connection getProviderConnection() throws DBException {
			if (config == null)
				DBManager.initialize(defaultConfigRes);
			long st = System.currentTimeMillis();
			try {
				// The provider class is instantiated once per profile and reused. It must
				// implement ConnectionProvider and have a public no-argument constructor.
				if (conProvider == null) {
					String providerClass = config.getStringConfig("provider_class", null);
					if (providerClass == null || providerClass.trim().length() == 0)
						throw new DBException("请在配置中指定[provider_class]参数");
					providerClass = providerClass.trim();
					Object obj = null;
					try {
						Class<?> clz = Class.forName(providerClass);
						obj = clz.newInstance();
					} catch (ClassNotFoundException cnfe) {
						throw new DBException("无法构建CONECTION PROVIDER，请检查[" + providerClass + "]类是否存在");
					} catch (InstantiationException ie) {
						throw new DBException("无法构建CONECTION PROVIDER，请检查[" + providerClass + "]类是否有一个不带参数的构造方法");
					} catch (IllegalAccessException iae) {
						throw new DBException("无法构建CONECTION PROVIDER，请检查[" + providerClass + "]类是否有一个public的构造方法");
					}
					if (!(obj instanceof ConnectionProvider))
						throw new DBException("[provider_class]参数所指定的类名称必须实现接口[" + ConnectionProvider.class.getName() + "]");
					conProvider = (ConnectionProvider) obj;
				}
				return conProvider.getConnection();
			} catch (Exception ex) {
				// DBExceptions raised above for missing or invalid provider settings are wrapped
				// once more here.
				throw new DBException(ex);
			} finally {
				// Logged in finally, so the time is recorded for failed attempts too.
				log.debug("获取数据库连接总共花费时间：" + (System.currentTimeMillis() - st) / 1000 + "秒");
			}
		}
		
		
	
	}
	/**
	 * 数据操作事务信息
	 */
	public static final class TransactionInfo {

		private boolean inTrans = false; // 标识当前线程是否处于事务模式

		private Connection con = null; // 当前线程的数据库连接，仅在事务模式下有值

		private boolean autoCommit = false; // 进入事务模式之前连接的自动提交信息

		/**
		 * The connection is committed or rolled back only when this count returns to zero.
		 */
		private int transDepth = 0; // 进入事务模式的层次

		/**
		 * Filled by exceptionThrew during the transaction; getExceptions returns this list itself,
		 * not a copy.
		 */
		private List<Exception> exceptions = new ArrayList<Exception>();

		/**
		 * Free-form values callers attach to the transaction; they go away when the thread-local
		 * is cleared.
		 */
		private Map<String, Object> params = new HashMap<String, Object>();

		private int incTransDepth() {
			return ++transDepth;
		}

		private int decTransDepth() {
			return --transDepth;
		}

		public boolean isInTrans() {
			return inTrans;
		}

		private void setInTrans(boolean inTrans) {
			this.inTrans = inTrans;
		}

		private Connection getCon() {
			return con;
		}

		private void setCon(Connection con) {
			this.con = con;
		}

		private boolean isAutoCommit() {
			return autoCommit;
		}

		private void setAutoCommit(boolean conOldCommit) {
			this.autoCommit = conOldCommit;
		}

		public int getExceptionCount() {
			return this.exceptions.size();
		}

		public List<Exception> getExceptions() {
			return this.exceptions;
		}

		private void addException(Exception ex) {
			this.exceptions.add(ex);
		}

		public void addParams(String key, Object value) {
			this.params.put(key, value);
		}

		public Object getParams(String key) {
			return this.params.get(key);
		}
	}
}
