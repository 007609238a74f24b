/*
 * Calls TableDataLogger.logTableData directly on a JDBC connection and reads DL_T_TRY_LOG back
 * with plain SQL. It checks that only the keyed row is copied, carrying the given user id and
 * note, and that a call with more key names than values fails without writing a row.
 */
package com.renletro.dblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.renletro.foundation.dbutil.log.TableDataLogger;

/**
 * TableDataLogger copies the rows of a table picked by their key into the table's log (DL_T_TRY_LOG, db/31-dblog.sql),
 * with the user and a note; it refuses a call without keys or with fewer values than keys.
 */
public class TableDataLoggerIT {

	@Test
	public void copiesTheKeyedRowIntoTheLog() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/"
				+ System.getProperty("db.name", "rdcp") + "?sessionVariables=sql_mode=ORACLE", "rdcp", "rdcp");
				Statement s = c.createStatement()) {
			// Clearing both tables first lets the test run again on the same database.
			s.execute("DELETE FROM DL_T_TRY WHERE ID IN (902, 903)");
			s.execute("DELETE FROM DL_T_TRY_LOG WHERE ID IN (902, 903)");
			s.execute("INSERT INTO DL_T_TRY (ID, NAME, QTY) VALUES (902, 'kept', 7), (903, 'other', 1)");

			TableDataLogger.logTableData(c, "DL_T_TRY", null, 5, "checked", new String[] { "ID" }, new Object[] { 902 });
			// Only 902 appears, so row 903 was not copied; the LOG_TIME filter limits this to rows
			// logged in the last day.
			assertEquals(Arrays.asList("5|checked|902|kept|7"), column(s, "SELECT LOG_USER_ID || '|' || LOG_NOTE || '|' || ID"
					+ " || '|' || NAME || '|' || QTY FROM DL_T_TRY_LOG WHERE ID IN (902, 903) AND LOG_TIME > SYSDATE - 1"));

			try {
				TableDataLogger.logTableData(c, "DL_T_TRY", null, 5, "checked", new String[] { "ID", "NAME" }, new Object[] { 903 });
				fail("fewer values than keys");
			} catch (Exception expected) {
			}
			// Still one row, so the failed call added nothing.
			assertEquals(1, column(s, "SELECT ID FROM DL_T_TRY_LOG WHERE ID IN (902, 903)").size());
		}
	}

	private static List<String> column(Statement s, String sql) throws Exception {
		List<String> l = new ArrayList<String>();
		try (ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				l.add(rs.getString(1));
			}
		}
		return l;
	}
}
