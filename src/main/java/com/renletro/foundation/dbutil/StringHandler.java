package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Returns the first column of the first row as a String (re-encoded from the database charset to
 * the application charset); later rows are ignored and no rows gives null.
 */
public class StringHandler implements ResultSetHandler<String> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renletro.foundation.dbutil.ResultSetHandler#handle(java.sql.ResultSet)
	 */
	public String handle(ResultSet rs) throws SQLException {
		if (rs.next()) {
			return StringUtil.changeEncoding(rs.getString(1), DBManager.getDbCharset(), DBManager.getAppCharset());
		}
		return null;
	}
}
