package com.renletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * The program starts in its container with its filters, and ThemeAction answers at its action URL.
 */
public class StartIT {

	@Test
	public void welcomePageIsServed() throws Exception {
		HttpResponse<String> r = new WebClient().get("/");
		assertEquals(200, r.statusCode());
	}

	@Test
	public void themeIsSetAndThemesAreListed() throws Exception {
		WebClient c = new WebClient();
		HttpResponse<String> set = c.get("/_theme.action?theme=blue");
		assertTrue(set.body(), set.body().contains("\"code\":0"));
		HttpResponse<String> list = c.get("/_theme.action?method=getThemeList");
		assertTrue(list.body(), list.body().contains("Blue") && list.body().contains("Default"));
		HttpResponse<String> page = c.get("/_theme.action?method=themeList");
		assertTrue(page.body(), page.body().contains("\"code\":\"blue\""));
	}
}
