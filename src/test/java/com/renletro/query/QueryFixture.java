package com.renletro.query;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

import com.renletro.WebClient;

/**
 * The table QRY_T_ITEM (three rows) and procedure QRY_P_RENAME the test queries use, and the query file, mapping and
 * template of src/test/resources/query put into the started program's web root (WEB-INF/querys/qtest,
 * WEB-INF/mappings/qtest, WEB-INF/template/qtest) for the time of the tests.
 */
class QueryFixture {

	static final String ACTION = "/_commonQuery.action?_queryFile=qtest/T_QUERY.xml&_queryId=";

	private static final String[] DIRS = { "querys", "mappings", "template" };

	static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + System.getProperty("db.name", "rdcp")
				+ "?sessionVariables=sql_mode=ORACLE", "rdcp", "rdcp");
	}

	/** Writes the table's rows (again) and the procedure. */
	static void table() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS QRY_T_ITEM (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(50),"
					+ " QTY NUMBER(10,2), CREATED DATE)");
			s.execute("DELETE FROM QRY_T_ITEM");
			s.execute("INSERT INTO QRY_T_ITEM VALUES (1, 'apple', 1.5, TIMESTAMP '2024-01-02 10:00:00'),"
					+ " (2, 'banana', 2, TIMESTAMP '2024-02-03 00:00:00'), (3, 'cherry', 3.25, NULL)");
			s.execute("CREATE OR REPLACE PROCEDURE QRY_P_RENAME(P_ID IN NUMBER, P_NAME IN VARCHAR2) AS"
					+ " BEGIN UPDATE QRY_T_ITEM SET NAME = P_NAME WHERE ID = P_ID; END;");
		}
	}

	/** Puts the files in place and waits for the mapping. */
	static void files() throws Exception {
		for (String d : DIRS) {
			FileUtils.copyDirectory(new File("src/test/resources/query/" + d + "/qtest"), webInf(d));
		}
		// the mapping is read by the file watch of the mapping location, every 2 seconds
		WebClient c = new WebClient().login();
		for (int i = 0; i < 20 && c.get("/ds?ds=QTEST_LIST").statusCode() != 200; i++) {
			Thread.sleep(500);
		}
	}

	static void removeFiles() throws IOException {
		for (String d : DIRS) {
			FileUtils.deleteDirectory(webInf(d));
		}
	}

	private static File webInf(String dir) {
		return new File(WebClient.WEBROOT, "WEB-INF/" + dir + "/qtest");
	}

	/** The rows of the table as "ID:NAME:QTY" lines, ordered by ID. */
	static String rows() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT ID, NAME, QTY FROM QRY_T_ITEM ORDER BY ID")) {
			while (rs.next()) {
				sb.append(rs.getLong(1)).append(':').append(rs.getString(2)).append(':')
						.append(rs.getBigDecimal(3).stripTrailingZeros().toPlainString()).append('\n');
			}
		}
		return sb.toString();
	}
}
