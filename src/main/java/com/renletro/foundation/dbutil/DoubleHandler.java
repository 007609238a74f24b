/*
 * Reads the first column of the first row as a Double, or null when there is no row.
 */
package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DoubleHandler implements ResultSetHandler<Double> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renletro.foundation.dbutil.ResultSetHandler#handle(java.sql.ResultSet)
	 */
	public Double handle(ResultSet rs) throws SQLException {

		if (rs.next()) {
			// getDouble returns 0 for SQL NULL, so getObject is checked first to keep NULL
			// distinct from 0.0.
			return rs.getObject(1) == null ? null : new Double(rs.getDouble(1));
		}
		return null;

	}
}
