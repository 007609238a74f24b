/*
 * Checks the security plug-ins of the common query against a query file copied into the web root.
 * It covers the access tree of a user's menus, rows limited to the nets, departments or areas of
 * the logged-in user, and a grant that takes effect in an open session. setUp writes the user, its
 * nets 9001 and 9003, and two department and two area trees before any test. tearDown removes the
 * query file and folder and writes the plain user again, which resets its row and leaves it only
 * function 2.
 */
package com.renletro.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * Job 5: the area's common-query plug-ins run in queries made for the try (src/test/resources/security): the
 * _access_tree executor, the SUPermission function (nets; the department and area trees) and
 * UserFunctionUpdateProcessor (log-op: OpLogIT).
 */
public class SecurityPluginsIT {

	private static final Path QUERY_DIR = Paths.get(WebClient.WEBROOT, "WEB-INF/querys/security-it");

	/**
	 * This prefix starts every query request; the query id is appended and its parameters follow.
	 */
	private static final String Q = "/_commonQuery.action?_queryFile=security-it/Q_SEC_PLUGINS_IT&_queryId=";

	@BeforeClass
	public static void setUp() throws Exception {
		Files.createDirectories(QUERY_DIR);
		Files.copy(Paths.get("src/test/resources/security/Q_SEC_PLUGINS_IT.xml"), QUERY_DIR.resolve("Q_SEC_PLUGINS_IT.xml"),
				StandardCopyOption.REPLACE_EXISTING);
		SecurityFixture.plainUser();
		// Each delete comes before its insert so a rerun starts from the same rows; net 9002 is
		// left out of the user's nets.
		SecurityFixture.sql("DELETE FROM SYS_P_USER_N WHERE USER_ID = 900", "DELETE FROM SYS_BI_NET WHERE ID BETWEEN 9001 AND 9003",
				"INSERT INTO SYS_BI_NET (ID, NAME) VALUES (9001, 'n1'), (9002, 'n2'), (9003, 'n3')",
				"INSERT INTO SYS_P_USER_N (USER_ID, NET_ID) VALUES (900, 9001), (900, 9003)",
				// two trees: departments 9101 > 9102 > 9103 and 9104; areas 9201 > 9202 > 9203 and 9204
				"DELETE FROM SYS_P_DEPARTMENT WHERE ID BETWEEN 9101 AND 9104", "DELETE FROM SYS_BI_ORG_AREA WHERE ID BETWEEN 9201 AND 9204",
				"DELETE FROM SYS_BI_SERVICE_PROVIDER WHERE ID = 9301",
				"INSERT INTO SYS_P_DEPARTMENT (ID, PARENT_ID, NAME) VALUES (9101, 0, 'd1'), (9102, 9101, 'd2'), (9103, 9102, 'd3'), (9104, 0, 'd4')",
				"INSERT INTO SYS_BI_ORG_AREA (ID, PARENT_ID, NAME) VALUES (9201, 0, 'a1'), (9202, 9201, 'a2'), (9203, 9202, 'a3'), (9204, 0, 'a4')",
				"INSERT INTO SYS_BI_SERVICE_PROVIDER (ID, NAME, AREA_ID) VALUES (9301, 'sp', 9202)");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		Files.deleteIfExists(QUERY_DIR.resolve("Q_SEC_PLUGINS_IT.xml"));
		Files.deleteIfExists(QUERY_DIR);
		SecurityFixture.plainUser();
	}

	@Test
	public void accessTreeChecksTheAncestorsOfAHeldMenu() throws Exception {
		// sectest holds function 2 (menu 3) only; menu 1, its parent, has no function and is checked through it
		assertEquals("[{\"id\":\"1\",\"pId\":\"0\",\"name\":\"系统管理\",\"type\":\"\",\"checked\":\"true\",\"isParent\":true,"
				+ "\"children\":[{\"id\":\"2\",\"pId\":\"1\",\"name\":\"用户管理\",\"type\":\"\",\"checked\":\"false\"},"
				+ "{\"id\":\"3\",\"pId\":\"1\",\"name\":\"在线用户\",\"type\":\"\",\"checked\":\"true\"}]}]",
				new WebClient().login().get(Q + "Q_MENU_ACCESS_TREE&user_id=900").body().trim());
	}

	@Test
	public void permissionFunctionLimitsRowsToTheUsersNets() throws Exception {
		WebClient user = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		String body = user.get(Q + "Q_USER_NETS").body();
		// n2 is missing because SYS_P_USER_N links the user only to 9001 and 9003.
		assertTrue(body, body.contains("\"body\":[{\"label\":\"n1\",\"value\":\"9001\"},{\"label\":\"n3\",\"value\":\"9003\"}]"));
	}

	@Test
	public void areaFormsLimitRowsToTheSubtreeOfTheUsersDepartmentOrProvider() throws Exception {
		SecurityFixture.sql("UPDATE SYS_P_USER SET DEPT_ID = 9102, SP_ID = 9301 WHERE ID = 900");
		String body = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD).get(Q + "Q_USER_DEPTS").body();
		// With DEPT_ID 9102 the rows are d2 and its child d3; d1 above it and d4 in the other tree
		// are left out.
		assertTrue(body, body.contains("\"body\":[{\"label\":\"d2\",\"value\":\"9102\"},{\"label\":\"d3\",\"value\":\"9103\"}]"));
		// With TYPE_ID 1 the areas come from provider 9301, which sits in area 9202, so a2 and a3
		// are answered; each loggedIn makes a new login, so the changed row is read.
		SecurityFixture.sql("UPDATE SYS_P_USER SET TYPE_ID = 1 WHERE ID = 900");
		body = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD).get(Q + "Q_USER_AREAS").body();
		// The user is reset before the assertion, so a failing check still restores TYPE_ID and
		// the department for the other tests.
		SecurityFixture.plainUser();
		assertTrue(body, body.contains("\"body\":[{\"label\":\"a2\",\"value\":\"9202\"},{\"label\":\"a3\",\"value\":\"9203\"}]"));
	}

	@Test
	public void grantWithTheProcessorReachesTheLoggedInUser() throws Exception {
		WebClient user = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		assertEquals(403, user.get("/_userManager.action").statusCode());
		new WebClient().login().get(Q + "Q_GRANT_FUNCTION&user_id=900&function_id=1");
		// The same session that was refused before the grant is now served without logging in
		// again.
		assertEquals(200, user.get("/_userManager.action").statusCode());
	}
}
