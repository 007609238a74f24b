package com.renletro.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.renletro.WebClient;

/**
 * Module system com.renletro.module (ModuleFilter): the try modules base and shop and the extension extends/shop/v1
 * (src/test/modules/WEB-INF/module-src, framework.xml's module_dev_dir) are merged into WEB-INF/runtime at start.
 */
public class ModuleMergeIT {

	@Test
	public void modulesAreMergedAndStartedInDependencyOrder() throws Exception {
		WebClient c = new WebClient().login();
		HttpResponse<String> page = c.get("/!shop/page.html");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("shop main") && page.body().contains("body of the extension"));
		assertFalse(page.body(), page.body().contains("body of the main module"));
		// shop depends on base, so base's processor ran first; base's param is written b&#97;se, which the parser hands
		// over in pieces
		assertTrue(c.get("/!shop/order.jsp").body().contains("init=base,shop "));
	}

	@Test
	public void aBlockTheExtensionLacksKeepsTheMainBody() throws Exception {
		String body = new WebClient().login().get("/!shop/news.html").body();
		assertTrue(body, body.contains("<!--MOD_START id=more-->\n<p>more news of the main module</p>\n<!--MOD_END-->"));
	}

	@Test
	public void moduleDataSourceAnswersAndOthersNeedALogin() throws Exception {
		assertTrue(new WebClient().get("/!shop/ds/SHOP_PAGE").body().contains("loginForm"));
		assertTrue(new WebClient().login().get("/!shop/ds/SHOP_PAGE").body().contains("from=ds"));
	}

	@Test
	public void anEditedSourceFileIsMergedAgain() throws Exception {
		String body = editAndGet("extends/shop/v1/news.html", "<!--MOD_START id=news-->\n<p>news edited</p>\n<!--MOD_END-->\n",
				"/!shop/news.html", "news edited");
		assertTrue(body, body.contains("shop news") && body.contains("news edited"));
	}

	@Test
	public void anEditedMainFileKeepsItsExtension() throws Exception {
		String body = editAndGet("modules/shop/page.html", "<p>shop main edited</p>\n<!--MOD_START id=body-->\n<p>main body</p>\n"
				+ "<!--MOD_END-->\n", "/!shop/page.html", "shop main edited");
		assertTrue(body, body.contains("shop main edited") && body.contains("body of the extension"));
	}

	/** Writes a source file of the module folder and gets the page until it shows the mark. */
	private static String editAndGet(String file, String text, String page, String mark) throws Exception {
		Files.write(Paths.get(WebClient.WEBROOT, "WEB-INF/module-src", file), text.getBytes(StandardCharsets.UTF_8));
		WebClient c = new WebClient().login();
		String body = "";
		for (int i = 0; i < 40 && !body.contains(mark); i++) {
			Thread.sleep(500);
			body = c.get(page).body();
		}
		return body;
	}
}
