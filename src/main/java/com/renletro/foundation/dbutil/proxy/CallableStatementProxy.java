/*
 * Forwards each CallableStatement call to the real statement held in cs: out-parameter
 * registrations, getters, and setters addressed by parameter name. The constructor hands the same
 * statement and the SQL text to PreparedStatementProxy, so index-based setters and execution come
 * from that parent while this class adds the callable-only methods. No method here converts
 * values, checks arguments or catches exceptions. Each result or SQLException from the driver
 * reaches the caller unchanged.
 */
package com.renletro.foundation.dbutil.proxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * <pre>
 * CallableStatement代理，所有调用转给实际的语句。
 * </pre>
 */
public class CallableStatementProxy extends PreparedStatementProxy implements CallableStatement {
	/**
	 * 实际的语句
	 */
	protected CallableStatement cs;

	/**
	 * @param con
	 *            创建该语句的连接（代理）
	 * @param cs
	 *            实际的语句
	 * @param sql
	 *            调用语句
	 */
	public CallableStatementProxy(Connection con, CallableStatement cs, String sql) {
		// super receives cs typed as a PreparedStatement, while the cs field keeps the
		// CallableStatement type so callable methods need no cast; both refer to the same object.
		super(con, cs, sql);
		this.cs = cs;
	}


	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		// Out parameters are registered on the real statement before execution; indexes start at
		// 1, as in JDBC.
		cs.registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		// The scale variant is for DECIMAL and NUMERIC outputs and gives the number of digits
		// after the decimal point.
		cs.registerOutParameter(parameterIndex, sqlType, scale);
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Refers to the last getter called on the real statement; since every getter here goes to
		// cs, calling wasNull right after one reports on that value.
		return cs.wasNull();
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		// Unlike StringHandler, no charset conversion happens here; the string is returned as the
		// driver gives it.
		return cs.getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		// Primitive getters such as this one return false or 0 for SQL NULL, per JDBC; use wasNull
		// to tell NULL from a real zero.
		return cs.getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		return cs.getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		return cs.getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		// An output too large for int is the driver's to handle; this call adds no range check.
		return cs.getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		// Example: a NULL output read here gives 0L, and wasNull() then returns true.
		return cs.getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return cs.getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		return cs.getDouble(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		// The scale overload is passed through as is; any rounding to that scale is done by the
		// driver.
		return cs.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return cs.getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		// Date here is java.sql.Date from the imports, not java.util.Date.
		return cs.getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return cs.getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		// Timestamp can carry nanoseconds, which the java.sql Date and Time outputs do not.
		return cs.getTimestamp(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		// The driver chooses the Java type of the result from the registered SQL type.
		return cs.getObject(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return cs.getBigDecimal(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		// The map names SQL user-defined types and the classes to build for them; it is handed on
		// unchanged.
		return cs.getObject(parameterIndex, map);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		return cs.getRef(parameterIndex);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		// A Blob read here can be turned into bytes with BlobUtil.readBlob.
		return cs.getBlob(parameterIndex);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		// The Clob is the driver's own object; no text is read here.
		return cs.getClob(parameterIndex);
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		return cs.getArray(parameterIndex);
	}

	/**
	 * The Calendar lets the driver build the value in that calendar's time zone when the database
	 * stores none.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return cs.getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return cs.getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return cs.getTimestamp(parameterIndex, cal);
	}

	/**
	 * The typeName variant names a user-defined or REF type for the output.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		cs.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * Name-based registration; which parameter names are accepted is up to the driver.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		cs.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		cs.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		cs.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * Returns a java.net.URL built by the driver from the output value.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		return cs.getURL(parameterIndex);
	}

	/**
	 * Setters addressed by name are declared here and go to cs; setters addressed by index come
	 * from PreparedStatementProxy.
	 */
	@Override
	public void setURL(String parameterName, URL x) throws SQLException {
		cs.setURL(parameterName, x);
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		cs.setNull(parameterName, sqlType);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		cs.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		cs.setByte(parameterName, x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		cs.setShort(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		cs.setInt(parameterName, x);
	}

	/**
	 * The argument called length is the value itself, passed on as the parameter's long value.
	 */
	@Override
	public void setLong(String parameterName, long length) throws SQLException {
		cs.setLong(parameterName, length);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		cs.setFloat(parameterName, x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		cs.setDouble(parameterName, x);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		cs.setBigDecimal(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		cs.setString(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		cs.setBytes(parameterName, x);
	}

	/**
	 * Takes java.sql.Date per the imports, so a java.util.Date must be converted before it can be
	 * passed.
	 */
	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		cs.setDate(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		cs.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		cs.setTimestamp(parameterName, x);
	}

	/**
	 * Stream setters come in three forms: int length here, long length further down, and no length
	 * at the end; all are forwarded unchanged.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		cs.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		cs.setBinaryStream(parameterName, x, length);
	}

	/**
	 * scaleOrLength is a scale for decimal targets and a length for stream or reader values, as
	 * JDBC defines it.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		cs.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	/**
	 * targetSqlType is a java.sql.Types constant; the driver converts x to that type before
	 * sending it.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		cs.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * With no target type given, the driver picks the SQL type from the Java class of x.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		cs.setObject(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		cs.setCharacterStream(parameterName, x, length);
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		cs.setDate(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		cs.setTime(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		cs.setTimestamp(parameterName, x, cal);
	}

	/**
	 * typeName is needed when the null parameter is a user-defined or REF type.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		cs.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * Name-based getters mirror the index-based ones above, including 0 or false for SQL NULL from
	 * the primitive getters.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		return cs.getString(parameterName);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		return cs.getBoolean(parameterName);
	}

	/**
	 * Any narrowing to byte or short is done by the driver; this class adds nothing.
	 */
	@Override
	public byte getByte(String parameterName) throws SQLException {
		return cs.getByte(parameterName);
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return cs.getShort(parameterName);
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		return cs.getInt(parameterName);
	}

	/**
	 * As with getLong(int), a NULL here gives 0L and sets wasNull.
	 */
	@Override
	public long getLong(String parameterName) throws SQLException {
		return cs.getLong(parameterName);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return cs.getFloat(parameterName);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return cs.getDouble(parameterName);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return cs.getBytes(parameterName);
	}

	/**
	 * Name-based date getters return the java.sql types from the imports, like their index-based
	 * peers.
	 */
	@Override
	public Date getDate(String parameterName) throws SQLException {
		return cs.getDate(parameterName);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return cs.getTime(parameterName);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return cs.getTimestamp(parameterName);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		return cs.getObject(parameterName);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return cs.getBigDecimal(parameterName);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return cs.getObject(parameterName, map);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return cs.getRef(parameterName);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		return cs.getBlob(parameterName);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return cs.getClob(parameterName);
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		return cs.getArray(parameterName);
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return cs.getDate(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return cs.getTime(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return cs.getTimestamp(parameterName, cal);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		return cs.getURL(parameterName);
	}

	/**
	 * RowId values are driver-specific objects and are returned unwrapped.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		return cs.getRowId(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return cs.getRowId(parameterName);
	}

	/**
	 * Forwards the driver's own RowId object by parameter name.
	 */
	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		cs.setRowId(parameterName, x);
	}

	/**
	 * NString and NCharacterStream setters carry national-character data; any conversion is left
	 * to the driver.
	 */
	@Override
	public void setNString(String parameterName, String x) throws SQLException {
		cs.setNString(parameterName, x);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		cs.setNCharacterStream(parameterName, x, length);
	}

	@Override
	public void setNClob(String parameterName, NClob x) throws SQLException {
		cs.setNClob(parameterName, x);
	}

	/**
	 * LOB setters that take a length pass the byte or character count on unchanged for the driver
	 * to use.
	 */
	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		cs.setClob(parameterName, reader, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		cs.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		cs.setNClob(parameterName, reader, length);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		return cs.getNClob(parameterIndex);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		return cs.getNClob(parameterName);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		cs.setSQLXML(parameterName, x);
	}

	/**
	 * SQLXML objects come straight from the driver and are not wrapped.
	 */
	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return cs.getSQLXML(parameterIndex);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return cs.getSQLXML(parameterName);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return cs.getNString(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return cs.getNString(parameterName);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return cs.getNCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return cs.getNCharacterStream(parameterName);
	}

	/**
	 * Readers are returned unwrapped; this class neither reads nor closes them.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return cs.getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return cs.getCharacterStream(parameterName);
	}

	/**
	 * Blob and Clob objects passed in are forwarded as they are, without being read here.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		cs.setBlob(parameterName, x);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		cs.setClob(parameterName, x);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		cs.setAsciiStream(parameterName, x, length);
	}

	/**
	 * The long-length forms allow lengths above Integer.MAX_VALUE, which the int forms cannot
	 * express.
	 */
	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		cs.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		cs.setCharacterStream(parameterName, x, length);
	}

	/**
	 * The stream setters without a length leave the driver to read the stream to its end.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		cs.setAsciiStream(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		cs.setBinaryStream(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		cs.setCharacterStream(parameterName, x);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		cs.setNCharacterStream(parameterName, x);
	}

	/**
	 * LOB setters that take only a Reader or stream also leave the driver to read until the end of
	 * the data.
	 */
	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		cs.setClob(parameterName, reader);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		cs.setBlob(parameterName, inputStream);
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException {
		cs.setNClob(parameterName, reader);
	}

	/**
	 * Asks the driver to convert the value to the given class; a conversion the driver does not
	 * support fails there with SQLException.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return cs.getObject(parameterIndex, type);
	}

	/**
	 * Same as above, addressed by parameter name.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return cs.getObject(parameterName, type);
	}
}
