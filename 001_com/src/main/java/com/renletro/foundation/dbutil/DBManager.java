/*
 * Hands out JDBC connections from configuration profiles and runs per-thread transactions over
 * them. Each Profile loads a ResourceConfig, picks a ConnectionProvider from its connecttype
 * setting and registers itself in the shared profiles map. getProfile picks the profile keyed by
 * the current thread's setProfile value, falls back to the default resource, and creates profiles
 * on demand. beginTransaction stores one connection in a thread-local TransactionInfo;
 * getConnection and close then reuse and keep that connection until the outermost
 * commitTransaction or rollBackTransaction restores its auto-commit setting and closes it, so
 * begin and end calls must be paired.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.dbutil.conn.ConnectionWrapper;
import com.renletro.foundation.dbutil.mssql.MsSqlConnectionWrapper;
import com.renletro.foundation.dbutil.mysql.MySqlConnectionWrapper;
import com.renletro.foundation.dbutil.oracle.OracleConnectionWrapper;
import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.foundation.utils.StringUtil;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据库连接管理
 * 多配置时，可调用  addProfile添加配置，使用 setProfile 来选择配置
 */
public class DBManager {

	/**
	 * 数据库常量：oracle
	 */
	public static final int DBMS_ORACLE = 0;

	/**
	 * 数据库常量：mysql
	 */
	public static final int DBMS_MYSQL = 1;

	/**
	 * 数据库常量：sql server
	 */
	public static final int DBMS_SQLSERVER = 2;

	/**
	 * 数据库常量：sybase
	 */
	public static final int DBMS_SYBASE = 3;

	/**
	 * 数据库常量：db2
	 */
	public static final int DBMS_DB2 = 4;

	/**
	 * Profile key used when the thread has set no key, and the resource loaded as a profile if no
	 * profiles exist yet.
	 */
	private static String defaultConfigRes = "jdbc.properties";
	
	private static Log log = LogFactory.getLog(DBManager.class);

	/**
	 * 按线程保存的事务信息
	 */

	private static ThreadLocal<TransactionInfo> threadLocal = new ThreadLocal<TransactionInfo>();
	//保存传入的配置文件key
	private static ThreadLocal<Object> profileKeyLocal = new ThreadLocal<Object>();
	//profilekey与profile的对应关系
	private static Map<Object, Profile> profiles = new HashMap<Object,Profile>();
	
	
	/************************************* 内部类 ****************************************************/
	public static final class Profile {
		private Object key;
		
		//资源配置类 
		private ResourceConfig config = null;
		//是否启用连接有效性检查
		private Boolean checkActiveConn = false;
		//连接提供者  
		private ConnectionProvider conProvider;
		
		//数据库字符编码，用于设定java和数据库交换的字符编码
		private String DB_CHARSET = null;
		//应用层字符编码，用于java程序和数据库交换时的编码转换，如滚动查询时,数据库提供数据时的编码设定
		//一般为 GBK
		private String APP_CHARSET = null;
		
		/**
		 * Each constructor registers the new profile in the shared map under its source object
		 * (resource name, URL, File or Properties) before reading settings, so a later getProfile
		 * with the same key finds it.
		 */
		Profile(String resource) {
			config = ResourceConfig.getConfig(resource);
			profiles.put(resource,this);
			this.initConfigs();
		}
		
		Profile(URL url) {
			config = ResourceConfig.getConfig(url);
			profiles.put(url,this);
			this.initConfigs();
		}
		Profile(File file) {
			config = ResourceConfig.getConfig(file);
			profiles.put(file,this);
			this.initConfigs();
		}
		Profile(Properties properties) {
			config = ResourceConfig.getConfig(properties);
			profiles.put(properties,this);
			this.initConfigs();
		}
		
		private void initConfigs(){
			// Both charsets default to null when absent; check_active_conn defaults to false.
			DB_CHARSET = config.getStringConfig("db_charset", null);
			APP_CHARSET = config.getStringConfig("app_charset", null);
			checkActiveConn = config.getConfig("check_active_conn", false);
			this.initProvider();
		}
		/**
		 * 定义获取数据库连接的机制,按需定义获取原始连接实现
		 * 
		 * @return 获取一个数据库连接
		 * @throws Exception
		 */
		public Connection getConnection() throws Exception {
			// Every call obtains a new raw connection from the provider and wraps it according to
			// the profile's dbms setting.
			Connection con = getOriginConnection();

			ConnectionWrapper wrapper = null;
			// The wrapper follows the "dbms" setting of this profile. Sybase shares the SQL Server
			// wrapper; DB2 and unknown values get the Oracle wrapper.
			switch(dbmsOf(config)) {
			case DBMS_MYSQL:
				wrapper = new MySqlConnectionWrapper(con);
				break;
			case DBMS_SQLSERVER:
			case DBMS_SYBASE:
				wrapper = new MsSqlConnectionWrapper(con);
				break;
			default:
				wrapper = new OracleConnectionWrapper(con);
			}

			// The caller receives whatever the wrapper's enableCheck or disableCheck returns,
			// chosen by check_active_conn.
			return checkActiveConn ? wrapper.enableCheck() : wrapper.disableCheck();
		}
		/**
		 * 定义获取数据库连接的机制,按需定义获取原始连接
		 * 
		 * @return 获取原始数据库连接
		 * @throws Exception
		 */
		private Connection getOriginConnection() throws Exception {
			// conProvider stays null when initProvider failed; that failure was only logged at
			// construction, so it surfaces here as a DBException.
			if (conProvider != null) {
				return conProvider.getConnection();
			}
			throw new DBException("连接提供者为null，无法获取连接");
		}
		/**
		 * 构造连接提供者，不同的连接方式都统一为ConnectionProvider
		 * 机制，由provider去处理不同连接方式，返回connection
		 */
		private void initProvider() {
			try {
				// connecttype "datasource" (any case) uses a JNDI lookup and "provider"
				// instantiates provider_class; any other value, including a missing one, uses
				// direct JDBC.
				String connectType = config.getStringConfig("connecttype", null);
				if ("datasource".equalsIgnoreCase(connectType)) {
					conProvider = new DataSourceConnectionProvider(config);
				} else if ("provider".equalsIgnoreCase(connectType)) {
					conProvider = getProvider();
				} else {
					conProvider = new JDBCConnectionProvider(config);
				}
			} catch (Exception ex) {
				// Failures are logged rather than thrown, so the profile is still created and
				// stays registered with no provider.
				log.error("无法初始化数据库连接提供者",ex);
			}
		}
		
		private ConnectionProvider getProvider() throws Exception {
			if (config == null) {
				throw new Exception("配置不正确，请重新启动程序");
			}
			System.currentTimeMillis();

			String providerClass = config.getStringConfig(
					"provider_class", null);
			// Blank or whitespace-only names are rejected; the name is trimmed before loading, so
			// " a.B " loads a.B.
			if (providerClass == null || providerClass.trim().length() == 0) {
				throw new DBException("请在配置中指定[provider_class]参数");
			}
			providerClass = providerClass.trim();

			Object obj = null;
			try {
				Class<?> clz = Class.forName(providerClass);
				obj = clz.newInstance();
			} catch (ClassNotFoundException e) {
				throw new DBException("无法构建CONECTION PROVIDER"
						+ "，请检查[" + providerClass + "]类"
						+ "是否存在");
			} catch (InstantiationException e) {
				throw new DBException("无法构建CONECTION PROVIDER"
						+ "，请检查[" + providerClass + "]类"
						+ "是否有一个不带参数的构造方法");
			} catch (IllegalAccessException e) {
				throw new DBException("无法构建CONECTION PROVIDER，请检查["
						+ providerClass + "]类" + "是否有一个public的构造方法");
			}

			// The class must have an accessible no-argument constructor and must implement
			// ConnectionProvider; each failure becomes a DBException that names the class.
			if (!(obj instanceof ConnectionProvider)) {
				throw new DBException(
						"[provider_class]参数所指定的类名称必须实现接口["
								+ ConnectionProvider.class.getName() + "]");
			}
			return (ConnectionProvider) obj;
		}
		
	}

	/*************************************************** Transaction Info 定义 ******************/
	/**
	 * 事务信息类
	 * 
	 */
	public static final class TransactionInfo {
		/**
		 * True between beginTransaction and the outermost commit or rollback; while true, close
		 * ignores this connection.
		 */
		private boolean inTrans = false;

		private Connection con = null;

		/**
		 * Holds the connection's auto-commit value from before the transaction, so it can be
		 * restored when the transaction ends.
		 */
		private boolean autoCommit = false;

		/**
		 * Nesting counter: each beginTransaction adds one and each commit or rollback removes one,
		 * and only reaching zero ends the transaction. Example: begin, begin, commit leaves depth
		 * 1 with nothing committed; the next commit performs the real commit.
		 */
		private int transDepth = 0;

		/**
		 * Filled by exceptionThrew while the thread has a TransactionInfo; getExceptions returns
		 * this list itself.
		 */
		private List<Exception> exceptions = new java.util.ArrayList<Exception>();

		private Map<String, Object> params = new java.util.HashMap<String, Object>();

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
			return exceptions.size();
		}

		public List<Exception> getExceptions() {
			return exceptions;
		}

		// 加入一个DAO过程中发生的异常
		private void addException(Exception ex) {
			this.exceptions.add(ex);
		}

		/**
		 * 存入自定义参数
		 * 
		 * @param key
		 *            键
		 * @param value
		 *            要保存的值
		 */
		public void addParams(String key, Object value) {
			this.params.put(key, value);
		}

		/**
		 * 取得自定义参数
		 * 
		 * @param key
		 *            键
		 * @return 参数值
		 */
		public Object getParams(String key) {
			return this.params.get(key);
		}
	}
	
	/*************************************************** 私有方法  ****************************************************/
	/*****************************************************************************************************************/
	/**
	 * 根据当前线程设置的key来获取相应的Profile
	 * @return		Profile元素
	 */
	private synchronized static  Profile getProfile() {
		Object key = profileKeyLocal.get();
		if(key == null) {
			// With no key set, this returns the default resource profile if it is registered. If
			// the map is empty it loads a new default profile; otherwise it returns whichever
			// profile the HashMap iterator yields first, which depends on hashing rather than
			// insertion order.
			if(profiles.containsKey(defaultConfigRes)) {
				return profiles.get(defaultConfigRes);
			} else {
				if(profiles.size() == 0) {
					return new Profile(defaultConfigRes);
				} 
				
				return profiles.values().iterator().next();
			}
		} else {
			if(profiles.containsKey(key)) {
				return profiles.get(key);
			} else {
				// An unknown key is loaded according to its type; the constructor registers the
				// profile under that same key, so profiles.get(key) below finds it.
				if (key instanceof File) {
					new Profile((File)key);
				} else if (key instanceof Properties) {
					new Profile((Properties)key);
				} else if (key instanceof URL) {
					new Profile((URL)key);
				} else if (key instanceof String) {
					// An empty string key clears the thread's key and retries, so it resolves
					// exactly as if no key were set.
					if(((String) key).isEmpty())
					{
						DBManager.setProfile(null);
						return getProfile();
					}
					new Profile((String)key);
				} else {
					// Keys that are not a File, Properties, URL or String cannot be turned into a
					// profile.
					throw new RuntimeException("不能获取配置信息");
				}
				
				
				return profiles.get(key);
			}
		}
	}
	
	/************************************************************/	
	/**
	 * 用 sysCode 来存储由 properties 构造的 profile
	 * @param properties
	 * @param sysCode
	 */
	public static synchronized void addProfile(Properties properties,String sysCode){
		// The profile ends up stored under two keys: under the Properties object by its
		// constructor and under sysCode here. setProfile(sysCode) then selects it.
		Profile p = new Profile(properties);
		profiles.put(sysCode,p);
	}
	
	public static synchronized void removeProfile(String sysCode) {
		// Removes only the sysCode entry; the entry under the Properties object remains.
		profiles.remove(sysCode);
	}
	
	/**
	 * 用 key 来切换获取profile 可能key为 Properties对象
	 * @param key
	 */
	public static void setProfile(Object key){
		// The key is thread-local, so each thread selects its own profile; it is resolved on the
		// next getProfile call, and null means the default.
		profileKeyLocal.set(key);
	}
	
	/**
	 * 用 key 来获取 profile 
	 * @param key
	 */
	public static synchronized Profile getProfile(Object key){
		// Only looks up: unlike the no-argument getProfile, it never creates a profile and returns
		// null for unknown keys.
		return profiles.get(key);
	}
	
	/**
	 * 获取数据库相关配置
	 * 
	 * @return
	 */
	public static ResourceConfig getConfig() {
		return getProfile().config;
	}

	/**
	 * 获取当前使用的数据库类型
	 * 
	 * @return 数据库类型，参见本类DBMS_开头的常量定义
	 */
	public static int getDBMS() {
		return dbmsOf(getProfile().config);
	}

	private static int dbmsOf(ResourceConfig config) {
		// Matching ignores case and surrounding spaces, e.g. " MySQL " gives DBMS_MYSQL; a missing
		// setting defaults to "oracle", and unrecognized values also map to DBMS_ORACLE.
		String dbms = config.getStringConfig("dbms", "oracle");
		if (dbms == null) {
			return DBMS_ORACLE;
		}

		if ("mysql".equalsIgnoreCase(dbms.trim())) {
			return DBMS_MYSQL;
		} else if ("sqlserver".equalsIgnoreCase(dbms.trim())) {
			return DBMS_SQLSERVER;
		} else if ("sybase".equalsIgnoreCase(dbms.trim())) {
			return DBMS_SYBASE;
		} else if ("db2".equalsIgnoreCase(dbms.trim())) {
			return DBMS_DB2;
		}
		
		return DBMS_ORACLE;
	}
	
	/**
	 * 取得应用系统使用的字符编码
	 * 
	 * @return 应用系统使用的字符编码
	 */
	public static String getAppCharset() {
		return getProfile().APP_CHARSET;
	}
	
	/**
	 * 取得连接数据库时使用的字符编码
	 * 
	 * @return 数据库使用的字符编码
	 */
	public static String getDbCharset() {
		return getProfile().DB_CHARSET;
	}
	
	/**
	 * 获取当前所使用的schema，顺序如下：<br> 
	 *     1、从配置文件中取相应的配置项 schema（小写）<br> 
     *     2、调用方提供的默认值defaultScheme<br> 
     *     3、若数据库是ORACLE，且从配置文件中取相应的配置项 username（小写）<br> 
	 * 
	 * @param defaultScheme 调用方提供的默认值
	 * @return 当前所使用的schema
	 */
	public static String getScheme(String defaultScheme) {
		// Reads the "scheme" setting with the caller's default. Only when that is empty by
		// StringUtil.isNull and the DBMS is Oracle does it fall back to username. The result is
		// uppercased, e.g. username "app_user" gives "APP_USER".
		String scheme = getProfile().config.getStringConfig("scheme", defaultScheme);
		if(StringUtil.isNull(scheme) && (getDBMS() == DBMS_ORACLE))
			scheme = getProfile().config.getStringConfig("username", null);
		
		if(scheme != null)
			// 统一转为大写
			scheme = scheme.toUpperCase();
		
		return scheme;
	}

	/**
	 * 定义获取数据库连接的机制
	 * 
	 * @return 获取一个数据库连接
	 * @throws Exception
	 */
	public static Connection getConnection() throws Exception {
		// Inside a transaction the thread's transaction connection is returned, so all calls share
		// it; otherwise each call gets a fresh connection from the current profile.
		TransactionInfo tran = threadLocal.get();
		return ((tran != null) && tran.isInTrans()) ? tran.getCon()
				: getProfile().getConnection();
	}

	/**
	 * 关闭数据库连接
	 * 
	 * @param con
	 *            要关闭的连接
	 */
	public static void close(Connection con) {
		TransactionInfo tran = (TransactionInfo) threadLocal.get();
		if ((tran != null) && tran.isInTrans()) {
			// Closing the open transaction's own connection is ignored, so DAO code can call close
			// unconditionally.
			if (tran.getCon().equals(con)) {
				return;
			}
		}

		if (con == null) {
			return;
		}

		try {
			log.debug("关闭数据库连接");
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交事务
	 * 
	 * @param con
	 *            连接
	 * @return 操作成功则返回true，否则返回false
	 */
	public static boolean commit(Connection con) {
		// Returns false instead of throwing so the caller can decide to roll back, as
		// commitTransaction does.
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
	 *            连接
	 * @return 操作成功则返回true，否则返回false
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
	 * 开始事务 需要配对使用<br> try { <br>
	 * 
	 * DBManager.beginTransaction();<br>
	 * ...<br> 
	 * DBManager.commitTransaction();<br>
	 * } catch (Exception ex) {<br>
	 * DBManager.rollBackTransaction();<br>
	 * throw ex; }
	 * 
	 * @throws DBException
	 */
	public static void beginTransaction() throws DBException {
		TransactionInfo tran = threadLocal.get();
		// Only the outermost begin on a thread opens a connection; nested calls just increase the
		// depth.
		if (tran == null) {
			try {
				tran = new TransactionInfo();
				tran.setCon(getConnection());
				tran.setInTrans(true);
				// The old auto-commit value is saved before auto-commit is turned off, so it can
				// be restored at the end.
				tran.setAutoCommit(tran.getCon().getAutoCommit());
				tran.getCon().setAutoCommit(false);
				// The TransactionInfo is published only after setup succeeds, so a failure leaves
				// the thread without transaction state.
				threadLocal.set(tran);
				log.debug("开始事务");
			} catch (Exception ex) {
				// If getConnection itself threw, the connection is null and close returns without
				// doing anything.
				close(tran.getCon());
				throw new DBException(ex);
			}
		}
		tran.incTransDepth();
	}

	/**
	 * 提交事务
	 * 
	 * @throws DBException
	 */
	public static void commitTransaction() throws DBException {
		TransactionInfo tran = (TransactionInfo) threadLocal.get();
		if ((tran == null) || !tran.isInTrans()) {
			log.warn("当前不处于事务模式，无法提交事务");
			return;
		}

		// Inner commits only decrement the depth; nothing is committed until it reaches zero.
		if (tran.decTransDepth() <= 0) {
			try {
				// A failed commit triggers a rollback. The auto-commit restore still runs, and a
				// SQLException then reports the failure.
				boolean committed = commit(tran.getCon());
				if (!committed) {
					rollBack(tran.getCon());
				}
				tran.getCon().setAutoCommit(tran.isAutoCommit());
				if (!committed) {
					throw new SQLException("提交事务失败");
				}
				log.debug("事务已提交");
			} catch (Exception ex) {
				throw new DBException(ex);
			} finally {
				// inTrans is cleared before close, so close really closes the connection instead
				// of skipping it as the live transaction connection; the thread's state is then
				// dropped.
				tran.setInTrans(false);
				close(tran.getCon());
				threadLocal.set(null);
			}
		}
	}

	/**
	 * 回滚事务
	 * 
	 * @throws DBException
	 */
	public static void rollBackTransaction() throws DBException {
		TransactionInfo tran = (TransactionInfo) threadLocal.get();
		if ((tran == null) || !tran.isInTrans()) {
			log.warn("当前不处于事务模式，无法回滚事务");
			return;
		}

		// Inner rollbacks only decrement the depth, so an inner rollback followed by an outer
		// commit commits all the work.
		if (tran.decTransDepth() <= 0) {
			try {
				// rollBack logs its own failure and returns false rather than throwing.
				rollBack(tran.getCon());
				tran.getCon().setAutoCommit(tran.isAutoCommit());
				tran.setInTrans(false);
				close(tran.getCon());
				threadLocal.set(null);
				log.warn("事务已回滚");
			} catch (SQLException ex) {
				throw new DBException(ex);
			}
		}
	}

	/**
	 * 获取事务信息
	 * 
	 * @return 事务信息
	 */
	public static TransactionInfo getTransactionInfo() {
		// Returns null when the thread has no active transaction, since the outermost commit or
		// rollback clears it.
		return threadLocal.get();
	}

	/**
	 * 异常抛出事件
	 * 
	 * @param ex
	 *            被抛出的异常
	 */
	protected static void exceptionThrew(Exception ex) {

		// Records the exception only while the thread has a TransactionInfo; otherwise it is not
		// kept.
		TransactionInfo trans = threadLocal.get();

		if (trans != null) {
			trans.addException(ex);
		}
	}
}
