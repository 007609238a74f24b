/*
 * The session made for user 9301 calls two queries that each log one operation. The test then
 * reads that user's log rows in ID order. Deleting 9301's old rows first keeps the check to
 * exactly these two rows.
 */
package com.renletro.fileimport;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * The log-op processor of a query writes the operation log of the logged-in user, with the type it names.
 */
public class OpLogIT {

	@BeforeClass
	public static void setUp() throws Exception {
		Fixtures.place("/fileimport/Q_FI_IT.xml", "WEB-INF/querys/_it/Q_FI_IT.xml");
		Fixtures.exec("DELETE FROM SYS_L_OP_LOG WHERE USER_ID = 9301");
	}

	@AfterClass
	public static void tearDown() {
		Fixtures.removePlaced();
	}

	@Test
	public void addAndLogoutAreLogged() throws Exception {
		WebClient s = Fixtures.session(9301);
		String q = "/_commonQuery.action?_queryFile=_it/Q_FI_IT&_queryId=";
		assertEquals(200, s.get(q + "Q_LOG_ADD&name=pen").statusCode());
		assertEquals(200, s.get(q + "Q_LOG_LOGOUT&name=it").statusCode());
		// Each expected line is TYPE_ID|MESSAGE|FUNCTION_ID. The add writes type 1 and the logout
		// type 5, each message carries the name parameter, and both rows hold function -1.
		assertEquals(Arrays.asList("1|added pen|-1", "5|bye it|-1"), Fixtures.column(
				"SELECT TYPE_ID || '|' || MESSAGE || '|' || FUNCTION_ID FROM SYS_L_OP_LOG WHERE USER_ID = 9301 ORDER BY ID"));
	}
}
