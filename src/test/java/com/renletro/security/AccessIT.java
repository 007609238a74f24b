/*
 * Checks function-based access control over HTTP. An anonymous request gets the login page. The
 * plain test user holds only the online-sessions page, so it is refused user management with 403
 * and its message but is served its own page. The same holds when a separately registered function
 * adds request parameters to that page.
 */
package com.renletro.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import com.renletro.WebClient;

/**
 * Job 3: no login leads to the login page; a function the user lacks is refused, one it holds is served.
 */
public class AccessIT {

	@Test
	public void noLoginGoesToTheLoginPage() throws Exception {
		assertTrue(new WebClient().get("/_userManager.action").body().contains("loginForm"));
	}

	@Test
	public void functionTheUserLacksIsRefused() throws Exception {
		SecurityFixture.plainUser();
		WebClient user = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		HttpResponse<String> refused = user.get("/_userManager.action");
		assertEquals(403, refused.statusCode());
		assertTrue(refused.body().contains("没有访问权限"));
		HttpResponse<String> held = user.get("/pages/security/sessions.jsp");
		assertEquals(200, held.statusCode());
		assertTrue(held.body().contains("sectest"));
		user.get("/_userLog.action?method=logout");
	}

	@Test
	public void theFunctionWithTheRequestsParametersDecides() throws Exception {
		// function 9801 is the page of function 2 with view=all, which the plain user lacks (genMenu reloads functions)
		SecurityFixture.plainUser();
		// Deleting 9801 before inserting lets the insert succeed even when an earlier run left the
		// row.
		SecurityFixture.sql("DELETE FROM SYS_P_FUNCTION WHERE ID = 9801", "INSERT INTO SYS_P_FUNCTION (ID, SYS_CODE, MODULE_ID, NAME, "
				+ "CODE, ACCESS_RULE) VALUES (9801, 'RDCP', 1, 'all sessions', 'pages/security/sessions.jsp?view=all', 1)");
		WebClient admin = new WebClient().login();
		try {
			admin.get("/_rdcp.action?method=genMenu");
			WebClient user = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
			// The same page is refused with view=all and served without it, so the parameters
			// choose which function guards the request.
			assertEquals(403, user.get("/pages/security/sessions.jsp?view=all").statusCode());
			assertEquals(200, user.get("/pages/security/sessions.jsp").statusCode());
			user.get("/_userLog.action?method=logout");
		} finally {
			// This runs in finally, so a failed assertion still removes the function and reloads,
			// leaving other tests with the seeded functions.
			SecurityFixture.sql("DELETE FROM SYS_P_FUNCTION WHERE ID = 9801");
			admin.get("/_rdcp.action?method=genMenu");
		}
	}
}
