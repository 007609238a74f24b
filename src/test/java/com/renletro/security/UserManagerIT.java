package com.renletro.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.renletro.WebClient;

/**
 * Job 4: user management lists the users and finds the session user; the online-session list shows who is in.
 */
public class UserManagerIT {

	@Test
	public void usersAndOnlineSessionsAreListed() throws Exception {
		WebClient admin = SecurityFixture.loggedIn(SecurityFixture.ADMIN, SecurityFixture.ADMIN_PASSWORD);
		assertTrue(admin.get("/_userManager.action").body().contains("<td>admin</td>"));
		assertEquals(200, admin.get("/_userManager.action?method=eidtApplication").statusCode());
		String sessions = admin.get("/_userLog.action?method=getSessionMap").body();
		assertTrue(sessions, sessions.contains("\"account\":\"admin\"") && sessions.contains("\"userId\":\"1\""));
		admin.get("/_userLog.action?method=logout");
	}
}
