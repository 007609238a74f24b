package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Returns the first column of the first row as a Long; later rows are ignored, and no rows or SQL
 * NULL gives null.
 */
public class LongHandler implements ResultSetHandler<Long> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renletro.foundation.dbutil.ResultSetHandler#handle(java.sql.ResultSet)
	 */
	public Long handle(ResultSet rs) throws SQLException {
		if (rs.next()) {
			return rs.getObject(1) == null ? null : Long.valueOf(rs.getLong(1));
		}
		return null;
	}
}
