package com.renletro.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * Workflow through the started program: the engine starts on the program's database (its ACT_* tables are made by
 * its schema update), the assignee selectors are listed, and the two sample actions save their data.
 */
public class BpmIT {

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + System.getProperty("db.name", "rdcp")
				+ "?sessionVariables=sql_mode=ORACLE", "rdcp", "rdcp");
	}

	static String value(String sql) throws Exception {
		try (Connection c = db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The applicant of the try, logged in through login (the security area's UserLogAction). */
	@BeforeClass
	public static void users() throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			s.executeUpdate("DELETE FROM SYS_P_USER WHERE ID = 9701");
			s.executeUpdate("INSERT INTO SYS_P_USER (ID, NAME, ACCOUNT, PASSWORD, TYPE_ID, SUPER_ADMIN)"
					+ " VALUES (9701, 'Applicant', 'bpmapply', MD5('bpm12345'), 0, 0)");
		}
	}

	static WebClient applicant() throws Exception {
		WebClient c = new WebClient();
		HttpResponse<String> r = c.post("/_userLog.action?method=loginInfo", "loginName", "bpmapply", "password", "bpm12345",
				"validateCode", "88888");
		assertTrue(r.body(), r.body().contains("\"code\":0"));
		return c;
	}

	@Test
	public void engineStartsAndAssigneeSelectorsAreListed() throws Exception {
		HttpResponse<String> r = applicant().get("/_bpm.action?method=getAssigneeSelectorViewList");
		assertTrue(r.body(), r.body().contains("\"selectorCode\":\"USER\"") && r.body().contains("\"userShowType\":\"list\""));
		assertEquals("1", value("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_NAME = 'act_ru_task'"));
	}

	@Test
	public void mealOrderIsSavedThenUpdated() throws Exception {
		WebClient c = applicant();
		HttpResponse<String> r = c.post("/_mealOrder.action?method=saveMealOrder", "note", "rice", "procInstId", "it-1",
				"businessKey", "");
		assertTrue(r.body(), r.body().contains("\"businessHandleSuc\":true") && r.body().contains("\"mealOrderNote\":\"rice\""));
		String id = value("SELECT MAX(ORDER_ID) FROM MEAL_ORDER WHERE PROC_INST_ID = 'it-1'");
		assertEquals("9701|rice", value("SELECT USER_ID || '|' || NOTE FROM MEAL_ORDER WHERE ORDER_ID = " + id));
		r = c.post("/_mealOrder.action?method=saveMealOrder", "note", "noodles", "procInstId", "it-1", "businessKey", id);
		assertTrue(r.body(), r.body().contains("\"businessKey\":\"" + id + "\""));
		assertEquals("noodles", value("SELECT NOTE FROM MEAL_ORDER WHERE ORDER_ID = " + id));
	}

	@Test
	public void testApplyHandsBackItsParametersAsVariables() throws Exception {
		HttpResponse<String> r = applicant().post("/_testApply.action?method=apply", "procInstId", "77", "days", "3");
		assertTrue(r.body(), r.body().contains("\"businessKey\":\"77:TEST\"") && r.body().contains("\"days\":\"3\""));
	}
}
