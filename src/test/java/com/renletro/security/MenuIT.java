/*
 * Checks that getUserMenus filters menus by held functions. The plain user sees the top menu and,
 * below menu 1, the online-users entry but not user management. The administrator sees both, also
 * in the HTML list that userMenus writes.
 */
package com.renletro.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.renletro.WebClient;

/**
 * Job 2: a user's menus hold only the menus whose functions the user holds; the administrator sees all.
 */
public class MenuIT {

	@Test
	public void userSeesOnlyTheMenusOfItsFunctions() throws Exception {
		SecurityFixture.plainUser();
		WebClient user = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		assertTrue(user.get("/_menu.action?method=getUserMenus").body().contains("\"name\":\"系统管理\""));
		String sub = user.get("/_menu.action?method=getUserMenus&parent_id=1").body();
		assertTrue(sub, sub.contains("在线用户"));
		assertFalse(sub, sub.contains("用户管理"));
		user.get("/_userLog.action?method=logout");

		WebClient admin = SecurityFixture.loggedIn(SecurityFixture.ADMIN, SecurityFixture.ADMIN_PASSWORD);
		String all = admin.get("/_menu.action?method=getUserMenus&parent_id=1").body();
		assertTrue(all, all.contains("在线用户") && all.contains("用户管理"));
		// userMenus answers an HTML fragment starting with <ul> instead of JSON.
		String page = admin.get("/_menu.action?method=userMenus&parent_id=1").body();
		assertTrue(page, page.startsWith("<ul>") && page.contains("用户管理"));
		admin.get("/_userLog.action?method=logout");
	}
}
