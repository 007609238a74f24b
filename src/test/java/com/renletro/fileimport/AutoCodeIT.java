/*
 * Sets the ITSN counter to 0 and calls three queries in turn: function, processor, function. It
 * then checks that the three stored codes run 0001 to 0003 under today's date and that the counter
 * stands at 3. The calls only work together through the shared control row, so each call takes the
 * next number whichever path draws it.
 */
package com.renletro.fileimport;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * Auto-numbering in queries: the sncode function and the sn-coder processor both draw the next code of a type from
 * SYS_BI_SNCONTROL, one counter, no repeats.
 */
public class AutoCodeIT {

	@BeforeClass
	public static void setUp() throws Exception {
		Fixtures.place("/fileimport/Q_FI_IT.xml", "WEB-INF/querys/_it/Q_FI_IT.xml");
		// Deleting the ITSN row before inserting it keeps an earlier run's count from shifting the
		// numbers. With SN_NUMBER 0, format '0000', code 'IT' and date format YYYYMMDD, the first
		// draw yields IT + today's date + 0001.
		Fixtures.exec("CREATE TABLE IF NOT EXISTS IT_SN_CODES (CODE VARCHAR2(40))", "DELETE FROM IT_SN_CODES",
				"DELETE FROM SYS_BI_SNCONTROL WHERE SN_TYPE = 'ITSN'",
				"INSERT INTO SYS_BI_SNCONTROL (SN_TYPE, SN_CODE, NEWEST_DATE, SN_DATE_FORMAT, SN_NUMBER, SN_NUMBER_FORMAT, DATE_RULE)"
						+ " VALUES ('ITSN', 'IT', SYSDATE, 'YYYYMMDD', 0, '0000', 1)");
	}

	@AfterClass
	public static void tearDown() {
		Fixtures.removePlaced();
	}

	@Test
	public void functionAndProcessorGiveTheNextCodes() throws Exception {
		WebClient c = new WebClient().login();
		String q = "/_commonQuery.action?_queryFile=_it/Q_FI_IT&_queryId=";
		assertEquals(200, c.get(q + "Q_SN_BY_FUNCTION").statusCode());
		assertEquals(200, c.get(q + "Q_SN_BY_PROCESSOR&sntype=ITSN").statusCode());
		assertEquals(200, c.get(q + "Q_SN_BY_FUNCTION").statusCode());
		// yyyyMMdd is Java's spelling of the control row's YYYYMMDD, so the expected date part has
		// the same eight digits.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(Arrays.asList("IT" + day + "0001", "IT" + day + "0002", "IT" + day + "0003"),
				Fixtures.column("SELECT CODE FROM IT_SN_CODES ORDER BY CODE"));
		// getString turns the counter into text, so after three draws the one row reads "3".
		assertEquals(Arrays.asList("3"), Fixtures.column("SELECT SN_NUMBER FROM SYS_BI_SNCONTROL WHERE SN_TYPE = 'ITSN'"));
	}
}
