/*
 * Wraps a JDBC Connection and forwards every call to the target held in con. The three proxy
 * helpers are the only place where a result is changed: each statement the target creates, whether
 * plain, prepared or callable, goes through the factory held in the matching DriverProxy static
 * field. When that field is null, the statement is returned as the driver created it. Every
 * createStatement, prepareStatement and prepareCall overload goes through these helpers, and the
 * prepared and callable ones pass the SQL text along. Metadata, savepoints, LOBs and transaction
 * calls reach the target untouched.
 */
package com.renletro.foundation.dbutil.proxy;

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
 * <pre>
 * Connection代理，所有调用转给实际的连接。
 * 创建的 Statement、PreparedStatement、CallableStatement 用 DriverProxy 按 jdbcProxy.properties
 * 配置的代理类（stmt_proxy、ps_proxy、call_proxy）包装。子类重写其中的方法以增加日志、监控等功能。
 * </pre>
 */
public class ConnectionProxy implements Connection {
	/**
	 * 实际的连接
	 */
	protected Connection con;

	/**
	 * @param con
	 *            实际的连接
	 */
	public ConnectionProxy(Connection con) {
		// There is no null check here, and every forwarding method dereferences con, so a null
		// target fails with NullPointerException only on the first call.
		this.con = con;
	}

	/**
	 * 取实际的连接
	 * 
	 * @return
	 */
	public Connection getTargetConnection() {
		// Returns the driver's own connection, so statements created directly on it skip the
		// DriverProxy wrapping below.
		return con;
	}

	/**
	 * 用 DriverProxy 配置的 stmt_proxy 包装 Statement，未配置时直接返回
	 */
	protected Statement proxyStatement(Statement stmt) throws SQLException {
		// Two cases pass through unchanged: a null from the driver stays null, and a null
		// STMT_PROXY switches wrapping off.
		if (stmt == null || DriverProxy.STMT_PROXY == null) {
			return stmt;
		}
		try {
			// The proxy itself, not con, is passed as the owning connection, followed by the
			// statement to wrap.
			return DriverProxy.STMT_PROXY.newInstance(this, stmt);
		} catch (Exception ex) {
			// Any failure while building the wrapper is rethrown as SQLException with the original
			// as its cause, which matches the checked exception the Connection methods declare.
			throw new SQLException(ex);
		}
	}

	/**
	 * 用 DriverProxy 配置的 ps_proxy 包装 PreparedStatement，未配置时直接返回
	 */
	protected PreparedStatement proxyPreparedStatement(PreparedStatement ps, String sql) throws SQLException {
		// Follows the same rules as proxyStatement but uses PS_PROXY, and passes the SQL text on
		// so the wrapper can keep it.
		if (ps == null || DriverProxy.PS_PROXY == null) {
			return ps;
		}
		try {
			return DriverProxy.PS_PROXY.newInstance(this, ps, sql);
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	/**
	 * 用 DriverProxy 配置的 call_proxy 包装 CallableStatement，未配置时直接返回
	 */
	protected CallableStatement proxyCallableStatement(CallableStatement cs, String sql) throws SQLException {
		// Follows the same rules again with CALL_PROXY, and callable statements also receive their
		// SQL text.
		if (cs == null || DriverProxy.CALL_PROXY == null) {
			return cs;
		}
		try {
			return DriverProxy.CALL_PROXY.newInstance(this, cs, sql);
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The proxy is checked before the target, so unwrap(ConnectionProxy.class) or
		// unwrap(Connection.class) returns this proxy, and only types it does not implement are
		// asked of the driver.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return con.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Uses the same order as unwrap, so both methods agree on which interfaces resolve to this
		// proxy.
		return iface.isInstance(this) || con.isWrapperFor(iface);
	}


	@Override
	public Statement createStatement() throws SQLException {
		// The driver creates the statement first; if that throws, the exception propagates as is
		// and no wrapping is attempted.
		return proxyStatement(con.createStatement());
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Every prepareStatement overload below has this shape and hands the same sql string to
		// the driver and to the wrapper.
		return proxyPreparedStatement(con.prepareStatement(sql), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return proxyCallableStatement(con.prepareCall(sql), sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		// From here on, every method that returns something other than a statement forwards its
		// arguments and result unchanged.
		return con.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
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

	/**
	 * Only the target is closed, because this class keeps no list of the wrappers it has handed
	 * out.
	 */
	@Override
	public void close() throws SQLException {
		con.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return con.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// Metadata comes straight from the target and is not wrapped.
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

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// Overloads that take result-set type, concurrency and holdability are wrapped the same
		// way as the plain ones.
		return proxyStatement(con.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return proxyPreparedStatement(con.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return proxyCallableStatement(con.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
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

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// Savepoints are the driver's own objects, so they can be passed back to rollback and
		// releaseSavepoint below unchanged.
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
		return proxyStatement(con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return proxyPreparedStatement(con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return proxyCallableStatement(con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// Generated-key variants also go through proxyPreparedStatement, so they get the same
		// wrapper as plain prepared statements.
		return proxyPreparedStatement(con.prepareStatement(sql, autoGeneratedKeys), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return proxyPreparedStatement(con.prepareStatement(sql, columnIndexes), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return proxyPreparedStatement(con.prepareStatement(sql, columnNames), sql);
	}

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

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return con.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// Declares only SQLClientInfoException, as the Connection interface does for both
		// setClientInfo methods.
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
		// Forwarded directly, since the proxy holds no state besides con that abort would need to
		// reset.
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
