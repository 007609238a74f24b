/*
 * Tests log in over HTTP and ask for module resources in the /!module~type/path form, checking
 * bodies and status codes. A helper reads single values straight from the database. Three tests
 * change module files on disk and then poll or sleep, because the program picks changes up through
 * a file watch rather than on the request. These edits land in the running server's web root,
 * which every test shares.
 */
package com.renletro.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.renletro.WebClient;
import com.renletro.security.SecurityFixture;

/**
 * Module system framework.module.runtime (ModuleDispatchFilter): the try module demo (src/test/modules, with demo.ini)
 * is installed, and its resources answer at /!demo~type/res through the addons of module_config.ini.
 */
public class ModuleDispatchIT {

	/**
	 * Returns the first column of the first row as text, or null when the query gives no rows. The
	 * URL sets no Oracle sql_mode, so the queries here stay in plain SQL.
	 */
	private static String one(String sql) throws Exception {
		try (Connection cn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + System.getProperty("db.name", "rdcp"),
				"rdcp", "rdcp"); ResultSet rs = cn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void moduleIsInstalledAndItsResourcesAnswer() throws Exception {
		WebClient c = new WebClient().login();
		// Each test sends its own name value ("q", "ds", "ini", "act"), which comes back inside
		// GREETING, so one answer cannot pass for another.
		assertEquals("{\"GREETING\":\"hello q\"}", c.get("/!demo~query/HELLO?name=q").body());
		// data service: forwards to CommonQueryModuleAction with the module query
		assertEquals("{\"GREETING\":\"hello ds\"}", c.get("/!demo~ds/HELLO?name=ds").body());
		assertTrue(c.get("/!demo~page/hello.html").body().contains("hello from demo"));
		// java/Menus.java, compiled at run time, lists the menus made from menus.csv
		String menus = c.get("/!demo~java/Menus/list").body();
		// Both parts are checked: the menu path built from menus.csv and the url pointing at the
		// module's page.
		assertTrue(menus, menus.contains("\"path\":\"/Try/Demo/\"") && menus.contains("\"url\":\"!demo~page/hello.html\""));
		assertEquals("Demo", one("SELECT MODULE_NAME FROM SYS_M_MODULE WHERE MODULE_PATH = 'demo'"));
	}

	@Test
	public void anEditedMenusFileIsLoadedAgain() throws Exception {
		Path csv = Paths.get(WebClient.WEBROOT, "modules/demo/menus.csv");
		byte[] before = Files.readAllBytes(csv);
		try {
			// The appended line ends with a newline so the csv keeps one entry per line; its path
			// Try/More is the mark the loop waits for.
			Files.write(csv, (new String(before, StandardCharsets.UTF_8) + "Try/More 2 ${module_path}~page/more.html\n")
					.getBytes(StandardCharsets.UTF_8));
			WebClient c = new WebClient().login();
			String menus = "";
			// Up to 20 tries 500 ms apart, about ten seconds, until the list shows the new menu.
			for (int i = 0; i < 20 && !menus.contains("/Try/More/"); i++) {
				Thread.sleep(500);
				menus = c.get("/!demo~java/Menus/list").body();
			}
			assertTrue(menus, menus.contains("\"path\":\"/Try/More/\""));
		} finally {
			// The original bytes are written back in finally, so a failed assert still leaves
			// menus.csv as it was.
			Files.write(csv, before);
		}
	}

	@Test
	public void anEditedIniKeepsTheDataServices() throws Exception {
		// A line starting with ';' is an ini comment, so the file changes on disk while its
		// settings stay the same.
		Files.write(Paths.get(WebClient.WEBROOT, "modules/demo/demo.ini"), "; edited\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		Thread.sleep(4000); // the file watch (every 1.5 s) loads the module again
		assertEquals("{\"GREETING\":\"hello ini\"}", new WebClient().login().get("/!demo~ds/HELLO?name=ini").body());
	}

	@Test
	public void refusedAndHiddenResources() throws Exception {
		// plainUser runs before the login so the USER account exists with its rights.
		SecurityFixture.plainUser();
		WebClient c = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		// security_resources.csv grants ~page/secret.html to no one
		assertEquals(403, c.get("/!demo~page/secret.html").statusCode());
		// the module's own files are not served, nor is the modules folder itself
		assertEquals(404, c.get("/!demo~page/demo.ini").statusCode());
		assertEquals(404, c.get("/modules/demo/hello.html").statusCode());
	}

	@Test
	public void requestsAreLogged() throws Exception {
		new WebClient().login().get("/!demo~page/hello.html?logged=1");
		String n = null;
		// COUNT always returns a row, so n is null only before the first query. The loop waits
		// until at least one finished monitor row for this page exists.
		for (int i = 0; i < 20 && (n == null || "0".equals(n)); i++) {
			Thread.sleep(500);
			n = one("SELECT COUNT(*) FROM SYS_M_MONITOR_LOG WHERE MODULE_PATH = 'demo' AND RES_PATH = 'page/hello.html'"
					+ " AND FINISH_TIME IS NOT NULL");
		}
		assertTrue(n, Integer.parseInt(n) > 0);
	}

	@Test
	public void tagsRenderModuleResourcesInAPage() throws Exception {
		HttpResponse<String> r = new WebClient().login().get("/!demo~page/tags.jsp");
		// The dispatch tag's div holds the data service's JSON exactly. The inline div holds
		// hello.html's text including its final newline. For the include, only the start is
		// checked.
		assertTrue(r.body(), r.body().contains("<div id=\"dispatch\">{\"GREETING\":\"hello tag\"}</div>"));
		assertTrue(r.body(), r.body().contains("<div id=\"inline\"><p>hello from demo</p>\n</div>"));
		assertTrue(r.body(), r.body().contains("<div id=\"include\"><p>hello from demo</p>"));
	}

	@Test
	public void commonQueryModuleActionRunsAModuleQuery() throws Exception {
		// The module query is named by its path under the module, demo/querys/HELLO, with no
		// /!demo~ form.
		assertEquals("{\"GREETING\":\"hello act\"}",
				new WebClient().login().get("/_commonQueryModule.action?_queryFile=demo/querys/HELLO&_queryId=HELLO&name=act").body());
	}
}
