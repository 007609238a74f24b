/*
 * Wraps a real JDBC connection and forwards each Connection call to it unchanged, adding only a
 * creation timestamp and a checking flag. enableCheck and disableCheck add or remove the wrapper
 * with the connection checker. Each is guarded by the flag, so repeated calls do nothing. close()
 * first stops checking and then closes the target. Concrete subclasses supply check(), which the
 * checker runs periodically; nothing in this class calls it.
 */
package com.renletro.foundation.dbutil.conn;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 数据库连接包装器<br>
 * 所有调用转给实际的连接；启用检测（{@link #enableCheck()}）后由连接检测器定时调用 {@link #check()}
 * 检测连接的可操作性（各数据库的子类执行一条简单的查询），关闭连接时停止检测。
 */
public abstract class ConnectionWrapper implements Connection {
	/**
	 * 实际的连接
	 */
	protected Connection con;
	/**
	 * 是否已加入连接检测器
	 */
	private boolean checking = false;
	/**
	 * 连接的创建时间
	 */
	private long connectTime;

	/**
	 * @param con
	 *            实际的连接
	 */
	public ConnectionWrapper(Connection con) {
		// The target is stored as given with no null check, so a null target fails only on the
		// first call forwarded to it.
		this.con = con;
		// Wall-clock time in milliseconds when the wrapper was built, which may be later than when
		// the target itself was opened.
		this.connectTime = System.currentTimeMillis();
	}

	/**
	 * 检测连接是否可用，由连接检测器定时调用；检测失败时抛出异常
	 * 
	 * @throws Exception
	 */
	protected abstract void check() throws Exception;

	/**
	 * 开始定时检测该连接
	 * 
	 * @return 本连接
	 */
	public Connection enableCheck() {
		// The flag makes registration happen once: a second enableCheck returns without calling
		// startCheck again.
		if (!checking) {
			checking = true;
			ConnectionChecker.startCheck(this);
		}
		// Returns this wrapper typed as Connection so the call can be chained, e.g.
		// wrapper.enableCheck().setAutoCommit(false).
		return this;
	}

	/**
	 * 停止定时检测该连接
	 * 
	 * @return 本连接
	 */
	public Connection disableCheck() {
		// Only a wrapper that is checking is removed from the checker, so calling this on a
		// wrapper that was never checked has no effect.
		if (checking) {
			checking = false;
			ConnectionChecker.stopCheck(this);
		}
		return this;
	}

	/**
	 * 是否在定时检测
	 * 
	 * @return
	 */
	public boolean isChecking() {
		// Reflects only the local flag, not the checker's own state.
		return checking;
	}

	/**
	 * 取连接的创建时间（毫秒）
	 * 
	 * @return
	 */
	public long getConnectTime() {
		return connectTime;
	}

	/**
	 * 取实际的连接
	 * 
	 * @return
	 */
	public Connection getTargetConnection() {
		// Gives the raw connection; closing it directly skips disableCheck, so the flag and
		// checker registration stay as they were.
		return con;
	}

	/**
	 * 关闭连接，同时停止检测
	 */
	@Override
	public void close() throws SQLException {
		// Checking is stopped before the target is closed, so even if con.close() throws, the
		// wrapper is no longer registered.
		disableCheck();
		con.close();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Example: unwrap(Connection.class) or unwrap(ConnectionWrapper.class) returns this
		// wrapper, not the target; only types the wrapper is not are looked up on the target.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return con.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Same rule as unwrap: true for any type this wrapper already is, otherwise the target
		// decides.
		return iface.isInstance(this) || con.isWrapperFor(iface);
	}


	/**
	 * Statements are created by the target, so they belong to it and are not wrapped here.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		return con.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return con.prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return con.prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return con.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Transaction settings and commit and rollback go straight to the target; the wrapper
		// keeps no transaction state of its own.
		con.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		con.commit();
	}

	@Override
	public void rollback() throws SQLException {
		con.rollback();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the target's state, so it becomes true after close() even though the wrapper
		// object remains.
		return con.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return con.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		con.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return con.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		con.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return con.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int transactionIsolation) throws SQLException {
		con.setTransactionIsolation(transactionIsolation);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return con.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return con.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		con.clearWarnings();
	}

	/**
	 * The type, concurrency and holdability overloads pass every argument through unchanged.
	 */
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return con.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> typeMap) throws SQLException {
		con.setTypeMap(typeMap);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		con.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return con.getHoldability();
	}

	/**
	 * Savepoints come from the target and are handed back to it unchanged by rollback and
	 * releaseSavepoint.
	 */
	@Override
	public Savepoint setSavepoint() throws SQLException {
		return con.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String savepoint) throws SQLException {
		return con.setSavepoint(savepoint);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		con.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		con.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return con.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return con.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return con.prepareStatement(sql, columnNames);
	}

	/**
	 * LOB and SQLXML objects are created by the target and returned unwrapped.
	 */
	@Override
	public Clob createClob() throws SQLException {
		return con.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return con.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return con.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return con.createSQLXML();
	}

	/**
	 * Asks the target with the given timeout and does not depend on check() or the checking flag.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException {
		return con.isValid(timeout);
	}

	/**
	 * Client-info setters declare only SQLClientInfoException, matching the interface, and pass
	 * any failure from the target through.
	 */
	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		con.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties clientInfo) throws SQLClientInfoException {
		con.setClientInfo(clientInfo);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return con.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return con.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return con.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return con.createStruct(typeName, attributes);
	}

	/**
	 * Schema, abort and network-timeout calls are forwarded unchanged, with any error from the
	 * target passed through.
	 */
	@Override
	public void setSchema(String schema) throws SQLException {
		con.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return con.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		con.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		con.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return con.getNetworkTimeout();
	}
}
