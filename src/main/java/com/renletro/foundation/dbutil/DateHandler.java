/*
 * Reads the first column of the first row as a Timestamp, returning null when there are no rows or
 * the value is SQL NULL.
 */
package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.util.Date;

public class DateHandler implements ResultSetHandler<Date> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renletro.foundation.dbutil.ResultSetHandler#handle(java.sql.ResultSet)
	 */
	public Date handle(ResultSet rs) throws Exception {
		if (rs.next()) {
			return rs.getTimestamp(1);
		}
		return null;
	}
}
