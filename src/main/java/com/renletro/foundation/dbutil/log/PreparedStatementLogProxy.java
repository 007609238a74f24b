/*
 * Wraps a PreparedStatement so that each bound parameter value is also kept in a list, in
 * parameter order. Every setter passes the call to the parent proxy and then stores the value
 * through record. When execute or executeUpdate is called, the SQL and a copy of the stored values
 * go to DBLoger.log. Its return value decides whether the wrapped statement runs or the driver is
 * skipped. The list is the only state, and it is filled by the setters and read by the two execute
 * methods.
 */
package com.renletro.foundation.dbutil.log;

import com.renletro.foundation.dbutil.Null;
import com.renletro.foundation.dbutil.proxy.PreparedStatementProxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A prepared statement wrapper that records each bound value, so DBLoger gets the SQL together
 * with its parameters before anything is sent to the driver.
 */
public class PreparedStatementLogProxy extends PreparedStatementProxy {
	/**
	 * Values are kept by parameterIndex, so binding an index again replaces its value, as it does
	 * on the statement.
	 */
	private List<Object> params = new ArrayList<Object>();

	/**
	 * All three arguments go to the parent proxy, and the sql field that execute and executeUpdate
	 * read is the one the parent holds.
	 */
	public PreparedStatementLogProxy(Connection con, PreparedStatement ps, String sql) {
		super(con, ps, sql);
	}

	/**
	 * Pads the list with Java nulls up to the 1-based index, then stores at index - 1. For
	 * example, on an empty list, record(3, "a") gives [null, null, "a"], and a later record(1, 5)
	 * gives [5, null, "a"]. Unbound positions stay as plain nulls, unlike the Null.get objects
	 * from setNull. An index of 0 skips the loop and makes set(-1) throw
	 * IndexOutOfBoundsException.
	 */
	private void record(int parameterIndex, Object x) {
		while (params.size() < parameterIndex) {
			params.add(null);
		}
		params.set(parameterIndex - 1, x);
	}

	/**
	 * params.toArray() hands the logger a new array, so setters called after this call do not
	 * change what it received.
	 */
	@Override
	public boolean execute() throws SQLException {
		// DBLoger.log decides whether the statement runs at all. Only a result of -1 hands it to
		// the real statement.
		int result = DBLoger.log(sql, params.toArray());
		if(result==-1){
			return super.execute();
		}
		// For any other result the driver is skipped, and false is returned, as JDBC does when
		// there is no result set.
		return false;
	}

	/**
	 * If DBLoger.log returns 0, for example, the caller sees 0 as the update count and no
	 * statement reaches the driver.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		int result = DBLoger.log(sql, params.toArray());
		if(result==-1){
			return super.executeUpdate();
		}
		// When the driver is skipped, the logger's value stands in for the update count.
		return result;
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		// Each setter binds on the real statement first. If the driver throws, the value is not
		// recorded.
		super.setArray(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		super.setBigDecimal(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// The boolean is autoboxed to a Boolean before it is stored. The other primitive setters
		// box their values the same way.
		super.setBoolean(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		super.setByte(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		// The array reference itself is stored, so changes to its contents before execute show up
		// in the logged values.
		super.setBytes(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		super.setDate(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar goes only to the driver. The log sees just the date.
		super.setDate(parameterIndex, x, cal);
		record(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		// Stored as a Double, and the logger receives this boxed value.
		super.setDouble(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		super.setInt(parameterIndex, x);
		// Stored as an Integer at the given position, replacing any earlier value there.
		record(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		super.setFloat(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		super.setLong(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		super.setNString(parameterIndex, value);
		record(parameterIndex, value);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The driver receives the SQL type, and the log receives the object that Null maps it to.
		super.setNull(parameterIndex, sqlType);
		// A Java null is not recorded. The object from Null.get(sqlType) is recorded in its place.
		record(parameterIndex, Null.get(sqlType));
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		super.setNull(parameterIndex, sqlType, typeName);
		// typeName reaches the driver but is not part of the logged value.
		record(parameterIndex, Null.get(sqlType));
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// The object is stored as given, so the logger sees its Java type and not the SQL type the
		// driver picks.
		super.setObject(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// targetSqlType affects only how the driver binds the value. The log keeps the original
		// object.
		super.setObject(parameterIndex, x, targetSqlType);
		record(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// Neither the target type nor scaleOrLength is recorded, only the object.
		super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		record(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		super.setTime(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		super.setString(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		super.setShort(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		// As with setDate, the Calendar is not recorded, and the log holds only the Time.
		super.setTime(parameterIndex, x, cal);
		record(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		super.setTimestamp(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		// The Calendar reaches the driver only, and the logged Timestamp does not reflect it.
		super.setTimestamp(parameterIndex, x, cal);
		record(parameterIndex, x);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		super.setURL(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		super.setAsciiStream(parameterIndex, x);
		// For streams and readers the log receives the stream object itself, not its content.
		record(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The length argument is not recorded, only the stream.
		super.setAsciiStream(parameterIndex, x, length);
		record(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// Same as the int-length form, only with a long length for the driver.
		super.setAsciiStream(parameterIndex, x, length);
		record(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		super.setBinaryStream(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The length limit reaches the driver only. The logged stream object gives no sign of it.
		super.setBinaryStream(parameterIndex, x, length);
		record(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		super.setBinaryStream(parameterIndex, x, length);
		record(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		super.setBlob(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		// The stream is stored rather than a Blob, so the log sees an InputStream at this
		// position.
		super.setBlob(parameterIndex, inputStream);
		record(parameterIndex, inputStream);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		// The length goes to the driver only.
		super.setBlob(parameterIndex, inputStream, length);
		record(parameterIndex, inputStream);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		super.setCharacterStream(parameterIndex, reader);
		record(parameterIndex, reader);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		// The int length is not recorded, only the reader.
		super.setCharacterStream(parameterIndex, reader, length);
		record(parameterIndex, reader);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		super.setCharacterStream(parameterIndex, reader, length);
		record(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		super.setClob(parameterIndex, x);
		record(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		// A Reader is stored here, not a Clob, so the logged type depends on which overload was
		// called.
		super.setClob(parameterIndex, reader);
		record(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		super.setClob(parameterIndex, reader, length);
		record(parameterIndex, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		// The log gets the Reader object, not the characters it would supply.
		super.setNCharacterStream(parameterIndex, value);
		record(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		super.setNCharacterStream(parameterIndex, value, length);
		record(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		// The NClob object is stored as given.
		super.setNClob(parameterIndex, value);
		record(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		// As with setClob(Reader), a Reader is recorded in place of an NClob.
		super.setNClob(parameterIndex, reader);
		record(parameterIndex, reader);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		super.setNClob(parameterIndex, reader, length);
		record(parameterIndex, reader);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		// The SQLXML object is stored, not its XML text.
		super.setSQLXML(parameterIndex, xmlObject);
		record(parameterIndex, xmlObject);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		// The RowId object is recorded as passed in.
		super.setRowId(parameterIndex, x);
		record(parameterIndex, x);
	}
	/**
	 * This setter follows the same pattern: it binds on the wrapped statement first, then records
	 * the Ref at its position.
	 */
	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		super.setRef(parameterIndex, x);
		record(parameterIndex, x);
	}
}
