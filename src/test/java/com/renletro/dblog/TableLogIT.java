package com.renletro.dblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * The table log: a logged-in user's saves on DL_T_TRY (listed in the test start's dblog.xml), run through
 * DataSourceFilter and the driver proxy, leave their rows in LOG_DL_T_TRY, which DBLoger made itself.
 */
public class TableLogIT {

	private static final String[] DIRS = { "querys", "mappings" };

	@BeforeClass
	public static void setUp() throws Exception {
		// the login's statements start DBLoger, which makes LOG_DL_T_TRY (db/31-dblog.sql makes none)
		WebClient c = new WebClient().login();
		exec("DELETE FROM DL_T_TRY WHERE ID IN (901, 902) OR ID >= 910");
		exec("DELETE FROM LOG_DL_T_TRY WHERE ID IN (901, 902) OR ID >= 910");
		for (String d : DIRS) {
			FileUtils.copyDirectory(new File("src/test/resources/dblog/" + d + "/dltest"), webInf(d));
		}
		// the mapping is read by the file watch of the mapping location, every 2 seconds
		for (int i = 0; i < 20 && c.get("/ds?ds=DLTEST_DEL&id=0").statusCode() != 200; i++) {
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (String d : DIRS) {
			FileUtils.deleteDirectory(webInf(d));
		}
	}

	@Test
	public void savesOfALoggedTableAreLogged() throws Exception {
		WebClient c = new WebClient().login();
		assertEquals(200, c.get("/ds?ds=DLTEST_ADD&id=901&name=first&qty=3").statusCode());
		assertEquals(200, c.get("/ds?ds=DLTEST_EDIT&id=901&name=second").statusCode());
		// an update that changes the column its WHERE filters on
		assertEquals(200, c.get("/ds?ds=DLTEST_RENAME&old=second&name=third").statusCode());
		assertEquals(Arrays.asList("901|third|3"), column("SELECT ID || '|' || NAME || '|' || QTY FROM DL_T_TRY WHERE ID = 901"));
		assertEquals(200, c.get("/ds?ds=DLTEST_DEL&id=901").statusCode());
		assertEquals(0, column("SELECT ID FROM DL_T_TRY WHERE ID = 901").size());
		// the added row, the row as the update left it, the row the delete took; each by the administrator (id 1)
		assertEquals(Arrays.asList("添加|1|first|3", "修改|1|second|3", "修改|1|third|3", "删除|1|third|3"), column(
				"SELECT LOG_NOTE || '|' || LOG_USER_ID || '|' || NAME || '|' || QTY FROM LOG_DL_T_TRY WHERE ID = 901 ORDER BY LOG_ID"));
		for (String t : column("SELECT LOG_TIME FROM LOG_DL_T_TRY WHERE ID = 901")) {
			assertTrue(t, t.matches("20\\d{12}"));
		}
	}

	@Test
	public void anInsertWithoutColumnListIsSavedAndLogged() throws Exception {
		WebClient c = new WebClient().login();
		assertEquals(200, c.get("/ds?ds=DLTEST_ADD_ALL&id=902&name=all&qty=4").statusCode());
		assertEquals(Arrays.asList("902|all|4"), column("SELECT ID || '|' || NAME || '|' || QTY FROM DL_T_TRY WHERE ID = 902"));
		assertEquals(Arrays.asList("添加|1|all|4"), column(
				"SELECT LOG_NOTE || '|' || LOG_USER_ID || '|' || NAME || '|' || QTY FROM LOG_DL_T_TRY WHERE ID = 902"));
	}

	@Test
	public void aSaveOutsideDsIsNotLoggedAsTheLastDsOrModuleDsUser() throws Exception {
		WebClient c = new WebClient().login();
		// on the pooled threads a /ds request, then a module's data source request, has used
		String[] before = { "/ds?ds=DLTEST_DEL&id=0", "/!shop/ds/SHOP_PAGE" };
		for (int i = 910; i < 930; i++) {
			c.get(before[i % 2]);
			c.get(before[i % 2]);
			c.get("/_commonQuery.action?_queryFile=dltest/T_DBLOG.xml&_queryId=Q_ADD&name=direct&qty=1&id=" + i);
		}
		assertEquals(20, column("SELECT ID FROM DL_T_TRY WHERE ID >= 910").size());
		assertEquals(0, column("SELECT ID FROM LOG_DL_T_TRY WHERE ID >= 910").size());
	}

	private static File webInf(String dir) {
		return new File(WebClient.WEBROOT, "WEB-INF/" + dir + "/dltest");
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + System.getProperty("db.name", "rdcp")
				+ "?sessionVariables=sql_mode=ORACLE", "rdcp", "rdcp");
	}

	private static void exec(String sql) throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static List<String> column(String sql) throws Exception {
		List<String> l = new ArrayList<String>();
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				l.add(rs.getString(1));
			}
		}
		return l;
	}
}
