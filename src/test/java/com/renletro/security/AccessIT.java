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
}
