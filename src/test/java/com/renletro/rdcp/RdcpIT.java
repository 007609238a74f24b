/*
 * Drives the development platform of the started program over HTTP, using pages, templates,
 * sectors, queries, data sources, processors and sub-system rows inserted into its configuration
 * tables first. rows deletes the 9001..9099 ids and the TRYSYS and TRYSEC codes, then inserts them
 * again, so each run starts from the same data. The tests call _rdcp.action,
 * _rdcpCommonQuery.action and /ds, and some read the tables back through SecurityFixture.one.
 * Admin requests use WebClient.login(), and the permission checks log in as SecurityFixture's
 * plain user 900.
 */
package com.renletro.rdcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renletro.security.SecurityFixture.one;
import static com.renletro.security.SecurityFixture.sql;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;
import com.renletro.security.SecurityFixture;

/**
 * The development platform through the started program: pages, templates, sectors and queries kept as rows
 * (made here for the try, ids 9001..), rendered and run as a user would.
 */
public class RdcpIT {

	/**
	 * One template, tmain, holds sector s1, which in turn holds s1a, and s1 declares the typed
	 * properties title and call. The same text is used as the template's content and as the
	 * definition of pages 9001 and 9002.
	 */
	static final String PAGE_DEF = "<template id=\"9001\" code=\"tmain\" name=\"Try\" class=\"com.renletro.rdcp.template.SimpleTemplate\">"
			+ "<sector id=\"9001\" code=\"s1\" name=\"S1\" class=\"com.renletro.rdcp.sector.FreeMarkerSector\">"
			+ "<param name=\"sector-allowed\">true</param>"
			+ "<property name=\"Title\" code=\"title\" type=\"text\" default=\"none\">title</property>"
			+ "<property name=\"Call\" code=\"call\" type=\"freemarker\">call</property>"
			+ "<sector id=\"9002\" code=\"s1a\" name=\"Inner\" class=\"com.renletro.rdcp.sector.FreeMarkerSector\">"
			+ "<property name=\"Title\" code=\"title\" type=\"text\">title</property></sector></sector></template>";

	@BeforeClass
	public static void rows() throws Exception {
		// Deletes run before the inserts so that a rerun finds no duplicate ids, and the TRYSEC
		// and TRYSYS rows are cleared by code. Sector s1's attachment is FreeMarker that prints
		// its title, request parameter x with default dflt, and its call property, then renders
		// each child sector. Page 9001 gives values for s1, s1a and a header; page 9002 gives only
		// a title. The two TRYSYS profiles copy the DEMO connection, with old as the default and
		// new not.
		sql("delete from RDC_CFG_PAGE where ID between 9001 and 9099",
				"delete from RDC_CFG_PAGE_PROPERTY where PAGE_ID between 9001 and 9099",
				"delete from RDC_CFG_TEMPLATE where ID = 9001",
				"delete from RDC_CFG_CONTAINER where ID = 9001",
				"delete from RDC_CFG_SECTOR where ID in (9001, 9002)",
				"delete from RDC_CFG_QUERY where ID between 9001 and 9099",
				"delete from RDC_CFG_QUERY_PARAM where ID between 9001 and 9099",
				"delete from RDC_CFG_QUERY_PROCESSOR where ID between 9001 and 9099",
				"delete from RDC_CFG_QUERY_PROCESSOR_PARAM where ID between 9001 and 9099",
				"delete from RDC_CFG_DATASOURCE where ID in (9001, 9002)",
				"delete from RDC_CFG_DATASOURCE_PARAM where ID = 9001",
				"delete from SYS_BI_SYSTEM where CODE like 'TRYSEC%'",
				"delete from RDC_SYS_DEVELOPER where USER_ID = 900",
				"delete from RDC_SYS_DBCONFIG where SYS_CODE = 'TRYSYS'",
				"delete from SYS_P_MENU where SYS_CODE = 'TRYSYS'",
				"delete from SYS_P_MODULE where SYS_CODE = 'TRYSYS'",
				"insert into RDC_CFG_SECTOR (ID, CODE, DEFINATION, ATTACHMENT) values (9001, 's1', "
						+ "'<sector id=\"9001\" code=\"s1\" name=\"S1\" class=\"com.renletro.rdcp.sector.FreeMarkerSector\"/>', "
						+ "'<h1>${property(\"title\")}</h1><p>${param(\"x\",\"dflt\")}</p><p>${property(\"call\")}</p>"
						+ "<#list _sectors as s><@sector sector=s/></#list>')",
				"insert into RDC_CFG_SECTOR (ID, CODE, ATTACHMENT) values (9002, 's1a', '<i>inner ${property(\"title\")}</i>')",
				"insert into RDC_CFG_CONTAINER (ID, CODE, DEFINATION) values (9001, 'tmain', "
						+ "'<template id=\"9001\" code=\"tmain\" name=\"Try\" class=\"com.renletro.rdcp.template.SimpleTemplate\"/>')",
				"insert into RDC_CFG_TEMPLATE (ID, CODE, TEMPLATE_CONTENT) values (9001, 'tmain', '" + PAGE_DEF + "')",
				"insert into RDC_CFG_PAGE (ID, SYS_CODE, CODE, TEMPLATE_ID, DEFINATION, DYNA_FLAG, LAST_EDIT_DATE) "
						+ "values (9001, 'RDCP', 'trypage', '9001', '" + PAGE_DEF + "', 0, SYSDATE)",
				"insert into RDC_CFG_PAGE (ID, SYS_CODE, CODE, TEMPLATE_ID, DEFINATION, DYNA_FLAG, LAST_EDIT_DATE) "
						+ "values (9002, 'RDCP', 'trydesign', '9001', '" + PAGE_DEF + "', 0, SYSDATE)",
				"insert into RDC_CFG_PAGE_PROPERTY (PAGE_ID, ELEMENT_ID, NAME, VALUE) values (9001, 's1', 'title', 'Hello rows')",
				"insert into RDC_CFG_PAGE_PROPERTY (PAGE_ID, ELEMENT_ID, NAME, VALUE) values (9001, 's1', 'call', '${invoke(\"s1\",\"go\",\"1\")}')",
				"insert into RDC_CFG_PAGE_PROPERTY (PAGE_ID, ELEMENT_ID, NAME, VALUE) values (9001, 's1a', 'title', 'from s1a')",
				"insert into RDC_CFG_PAGE_PROPERTY (PAGE_ID, ELEMENT_ID, NAME, VALUE) values (9001, 's1', 'header', '<b>top</b>')",
				"insert into RDC_CFG_PAGE_PROPERTY (PAGE_ID, ELEMENT_ID, NAME, VALUE) values (9002, 's1', 'title', 'Hello rows')",
				// the same query code in the formal system and in the demo sub-system
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9001, 'RDCP', 'TRY_Q', 'labelvalue', "
						+ "'select CODE, NAME from SYS_BI_SYSTEM where CODE = [code]')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9002, 'DEMO', 'TRY_Q', 'labelvalue', "
						+ "'select CODE VAL, ''from-demo'' NAME from SYS_BI_SYSTEM where CODE = [code]')",
				"insert into RDC_CFG_QUERY_PARAM (ID, QUERY_ID, CODE, VALUE) values (9001, 9001, 'l-col', 'NAME')",
				"insert into RDC_CFG_QUERY_PARAM (ID, QUERY_ID, CODE, VALUE) values (9002, 9001, 'v-col', 'CODE')",
				"insert into RDC_CFG_QUERY_PARAM (ID, QUERY_ID, CODE, VALUE) values (9003, 9002, 'l-col', 'NAME')",
				"insert into RDC_CFG_QUERY_PARAM (ID, QUERY_ID, CODE, VALUE) values (9004, 9002, 'v-col', 'VAL')",
				// a data source of the demo sub-system answered by the query TRY_Q
				"insert into RDC_CFG_DATASOURCE (ID, SYS_CODE, CODE, NAME, SOURCE_TYPE, QUERY_CODE) values (9001, 'DEMO', 'TRY_DS', 'try', 2, 'TRY_Q')",
				// its parameter "day" checked as a date (type 2)
				"insert into RDC_CFG_DATASOURCE_PARAM (ID, DS_ID, NAME, CODE, TYPE, VALID_CHECK) values (9001, 9001, 'day', 'day', 2, 1)",
				// processors called from queries: by the names registered at start, and by class
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9003, 'RDCP', 'TRY_DBCFG', 'update', "
						+ "'update RDC_SYS_DBCONFIG set DEFAULT_FLAG = 1 where ID = [id]')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, NAME, TYPE, SEQ, BREAKONERROR) values (9001, 9003, 'update-dbconfig', 0, 1, 'true')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, STMT) values (9004, 'RDCP', 'TRY_INIT', 'select 1 from dual')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, NAME, TYPE, SEQ, BREAKONERROR) values (9002, 9004, 'rdcp-system-init', 1, 1, 'true')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, NAME, TYPE, SEQ, BREAKONERROR) values (9003, 9004, 'reload-datasource', 1, 2, 'true')",
				// a data source of the formal system, and a query saving its query code that names reload-datasource
				"insert into RDC_CFG_DATASOURCE (ID, SYS_CODE, CODE, SOURCE_TYPE) values (9002, 'RDCP', 'TRY_RDS', 2)",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9009, 'RDCP', 'TRY_DSSAVE', 'update', "
						+ "'update RDC_CFG_DATASOURCE set QUERY_CODE = [query_code] where SYS_CODE = [sys_code] and CODE = [code]')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, NAME, TYPE, SEQ, BREAKONERROR) values (9007, 9009, 'reload-datasource', 1, 1, 'true')",
				// the developer 900 (SecurityFixture's plain user) may see and edit TRYSEC1, is master of TRYSEC3, nothing of TRYSEC2
				"insert into SYS_BI_SYSTEM (CODE, NAME, MASTER) values ('TRYSEC1', 'dev', null), ('TRYSEC2', 'other', null), ('TRYSEC3', 'mine', 900)",
				"insert into RDC_SYS_DEVELOPER (USER_ID, SYS_CODE, VIEW_FLAG, EDIT_FLAG) values (900, 'TRYSEC1', 1, 1), (900, 'TRYSEC2', 0, 0)",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9005, 'RDCP', 'TRY_SEC', 'update', "
						+ "'update SYS_BI_SYSTEM set NAME = [name] where CODE = [sys_code]')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, NAME, TYPE, SEQ, BREAKONERROR) values (9004, 9005, 'rdcp-security', 0, 1, 'true')",
				"insert into RDC_CFG_QUERY_PROCESSOR_PARAM (ID, PROCESSOR_ID, CODE, VALUE) values (9001, 9004, 'type', 'edit')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9006, 'RDCP', 'TRY_SEC_LIST', 'labelvalue', "
						+ "'select CODE, NAME from SYS_BI_SYSTEM where [RdcpSecurity(CODE)] and CODE like ''TRYSEC%'' order by CODE')",
				"insert into RDC_CFG_QUERY_PARAM (ID, QUERY_ID, CODE, VALUE) values (9005, 9006, 'l-col', 'NAME'), (9006, 9006, 'v-col', 'CODE')",
				// a page's and a template's save, by processor class
				"insert into RDC_CFG_PAGE (ID, SYS_CODE, CODE, NAME, TEMPLATE_ID) values (9003, 'RDCP', 'trysave', 'before', '9001')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, STMT) values (9007, 'RDCP', 'TRY_PSAVE', ' ')",
				"insert into RDC_CFG_QUERY_PARAM (ID, QUERY_ID, CODE, VALUE) values (9007, 9007, 'update-cols', 't.NAME')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, CLASSNAME, TYPE, SEQ, BREAKONERROR) values (9005, 9007, 'com.renletro.rdcp.pro.PageSaveProcessor', 0, 1, 'true')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9008, 'RDCP', 'TRY_TSAVE', 'update', "
						+ "'update RDC_CFG_TEMPLATE set NAME = [name] where ID = [id]')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, CLASSNAME, TYPE, SEQ, BREAKONERROR) values (9006, 9008, 'com.renletro.rdcp.pro.TemplateSaveProcessor', 0, 1, 'true')",
				// complete profiles (copies of the demo one): every default profile is loaded at the next start
				"insert into RDC_SYS_DBCONFIG select 9001, 'TRYSYS', 'old', DB_TYPE, DB_VERSION, DRIVER_CLASS, DB_URL, DB_USER, DB_PASSWORD, 1 "
						+ "from RDC_SYS_DBCONFIG where SYS_CODE = 'DEMO'",
				"insert into RDC_SYS_DBCONFIG select 9002, 'TRYSYS', 'new', DB_TYPE, DB_VERSION, DRIVER_CLASS, DB_URL, DB_USER, DB_PASSWORD, 0 "
						+ "from RDC_SYS_DBCONFIG where SYS_CODE = 'DEMO'");
	}

	/**
	 * Job 1: the demo sub-system's database profile (RDC_SYS_DBCONFIG) was loaded at start and serves its queries, with
	 * a column's alias as its name (v-col VAL).
	 */
	@Test
	public void subSystemProfileIsLoadedAtStart() throws Exception {
		// _sysCode=DEMO selects the DEMO row of TRY_Q, whose label column NAME is the literal
		// from-demo and whose value column is the alias VAL.
		HttpResponse<String> r = new WebClient().login().get("/_rdcpCommonQuery.action?_queryCode=TRY_Q&code=DEMO&_sysCode=DEMO");
		assertTrue(r.body(), r.body().contains("\"label\":\"from-demo\""));
	}

	/** Job 2: a page is rendered from its template, sectors and stored properties, by code and by id. */
	@Test
	public void pageIsRenderedFromRows() throws Exception {
		WebClient c = new WebClient().login();
		HttpResponse<String> byCode = c.get("/_rdcp.action?method=runPage&page_code=trypage");
		assertEquals(200, byCode.statusCode());
		assertTrue(byCode.body(), byCode.body().contains("<h1>Hello rows</h1>"));
		// Splitting with a limit of -1 keeps empty ends, so a length of 2 means the header
		// property appears exactly once.
		assertEquals(byCode.body(), 2, byCode.body().split("<b>top</b>", -1).length);
		// param and invoke are written out as script calls that name the sector, the parameter or
		// method, and the default or argument. The invoke argument 1 comes out without quotes.
		assertTrue(byCode.body(), byCode.body().contains("RDCP.getParameter('s1','x','dflt')"));
		assertTrue(byCode.body(), byCode.body().contains("RDCP.invokeElement('s1','go',1)"));
		// The inner sector takes its title from page 9001's property row for element s1a.
		assertTrue(byCode.body(), byCode.body().contains("<i>inner from s1a</i>"));
		assertTrue(c.get("/_rdcp.action?method=runPage&page_id=9001").body().contains("<h1>Hello rows</h1>"));
		// An unknown page code gives a message that names the code in brackets.
		assertTrue(c.get("/_rdcp.action?method=runPage&page_code=nopage").body().contains("不存在编码为 [nopage] 的页面配置"));
		// The cached JSP, named by page id, is deleted first, so its presence afterwards proves
		// that genPage wrote it.
		File jsp = new File(WebClient.WEBROOT, "rdcp_cache/pages/9001.jsp");
		jsp.delete();
		assertTrue(c.get("/_rdcp.action?method=genPage&page_code=trypage").body().contains("页面生成成功"));
		assertTrue(jsp.isFile());
	}

	/** Job 3: the designer's JSON of the page, its properties, saving a changed structure, and the demo mode. */
	@Test
	public void designerEditsThePage() throws Exception {
		WebClient c = new WebClient().login();
		// generateJson and properties read page 9002, which keeps its first definition and title
		// row only until the save below.
		String json = c.get("/_rdcp.action?method=generateJson&page_id=9002").body();
		assertTrue(json, json.contains("\"code\":\"s1\""));
		String props = c.get("/_rdcp.action?method=properties&page_id=9002&element_id=s1").body();
		assertTrue(props, props.contains("{\"name\":\"title\",\"value\":\"Hello rows\",\"type\":\"text\"}"));

		// The posted structure replaces sector s1 with s2 and renames the template to Try2 with a
		// horizontal orientation. The definition stored in RDC_CFG_PAGE is rewritten from it.
		String saved = c.post("/_rdcp.action?method=saveJson&page_id=9002", "templateStructs",
				"{\"id\":\"9001\",\"code\":\"tmain\",\"name\":\"Try2\",\"orientation\":\"horizontal\",\"sectors\":"
						+ "[{\"id\":\"9001\",\"code\":\"s2\",\"name\":\"S2\",\"sectors\":[]}]}").body();
		assertTrue(saved, saved.contains("\"code\":\"s2\""));
		String def = one("select DEFINATION from RDC_CFG_PAGE where ID = 9002");
		assertTrue(def, def.contains("code=\"s2\"") && !def.contains("code=\"s1\"") && def.contains("orientation=\"horizontal\"")
				&& def.contains("name=\"Try2\""));
		// After the save, the page has no property rows, including the s1 title shown just above.
		assertEquals("0", one("select count(*) from RDC_CFG_PAGE_PROPERTY where PAGE_ID = 9002"));

		// startDemo answers with a redirect, and the session is then in demo mode for DEMO.
		assertEquals(302, c.get("/_rdcp.action?method=startDemo&code=DEMO").statusCode());
		// In demo mode, TRY_Q without _sysCode resolves to the DEMO row, whose label is from-demo.
		assertTrue(c.get("/_rdcpCommonQuery.action?_queryCode=TRY_Q&code=DEMO").body().contains("from-demo"));
		c.get("/_rdcp.action?method=exitDemo");
		assertTrue(c.get("/_rdcp.action?method=genMenu").body().contains("菜单刷新完成"));
		// After exitDemo, the same request resolves to the RDCP row and returns the DEMO system's
		// stored name.
		assertTrue(c.get("/_rdcpCommonQuery.action?_queryCode=TRY_Q&code=DEMO").body().contains("Demo%20sub-system"));
	}

	/** Job 4: a query kept in RDC_CFG_QUERY runs, its cache file is written, and a data source kept as a row is found. */
	@Test
	public void queryAndDataSourceFromRows() throws Exception {
		WebClient c = new WebClient().login();
		String r = c.get("/_rdcpCommonQuery.action?_queryCode=TRY_Q&code=DEMO").body();
		assertTrue(r, r.contains("{\"label\":\"Demo%20sub-system\",\"value\":\"DEMO\"}"));
		// The cache file is named by system code and query code. Deleting it first means that
		// isFile after genQuerys proves the file was written.
		File xml = new File(WebClient.WEBROOT, "rdcp_cache/query/RDCP_TRY_Q.xml");
		xml.delete();
		assertTrue(c.get("/_rdcpCommonQuery.action?method=genQuerys&_queryCode=TRY_Q").body().contains("查询配置生成成功"));
		assertTrue(xml.isFile());
		// found through RDCPDataSourceConfigAdapter and answered by the demo sub-system's TRY_Q (the test start lets it
		// through without a function); an unknown one is not found
		r = c.get("/ds?ds=TRY_DS&_sysCode=DEMO&code=DEMO&day=2024-01-02").body();
		assertTrue(r, r.contains("{\"label\":\"from-demo\",\"value\":\"DEMO\"}"));
		// A data source code that has no row fails the request with status 500.
		assertEquals(500, c.get("/ds?ds=NO_DS&_sysCode=DEMO").statusCode());
	}

	/** A data source row changed by a query naming reload-datasource is served at once (twice: no start-time cache holds both). */
	@Test
	public void savedDataSourceIsReloaded() throws Exception {
		WebClient c = new WebClient().login();
		// TRY_DSSAVE sets the QUERY_CODE of TRY_RDS, and its reload-datasource processor lets /ds
		// use the new code on the very next request.
		String save = "/_rdcpCommonQuery.action?_queryCode=TRY_DSSAVE&sys_code=RDCP&code=TRY_RDS&query_code=";
		c.get(save + "TRY_Q");
		String r = c.get("/ds?ds=TRY_RDS&code=DEMO").body();
		assertTrue(r, r.contains("{\"label\":\"Demo%20sub-system\",\"value\":\"DEMO\"}"));
		// After switching to TRY_SEC_LIST, the admin client gets TRYSEC2 back, so the earlier
		// query was not kept.
		c.get(save + "TRY_SEC_LIST");
		r = c.get("/ds?ds=TRY_RDS&code=DEMO").body();
		assertTrue(r, r.contains("\"value\":\"TRYSEC2\""));
	}

	/** Job 5: the platform's processors called from queries kept as rows. */
	@Test
	public void processorsRunFromQueries() throws Exception {
		WebClient c = new WebClient().login();
		// Setting DEFAULT_FLAG on profile 9002 through update-dbconfig also clears it on 9001 of
		// the same system, so TRYSYS is left with one default profile.
		String r = c.get("/_rdcpCommonQuery.action?_queryCode=TRY_DBCFG&id=9002&sys_code=TRYSYS&default_flag=1").body();
		assertTrue(r, r.contains("\"code\":0"));
		assertEquals("0", one("select DEFAULT_FLAG from RDC_SYS_DBCONFIG where ID = 9001"));
		assertEquals("1", one("select DEFAULT_FLAG from RDC_SYS_DBCONFIG where ID = 9002"));

		// rdcp-system-init runs first (seq 1) and builds TRYSYS's module and three menus;
		// reload-datasource runs second.
		c.get("/_rdcpCommonQuery.action?_queryCode=TRY_INIT&code=TRYSYS");
		assertEquals("1", one("select count(*) from SYS_P_MODULE where SYS_CODE = 'TRYSYS'"));
		assertEquals("3", one("select count(*) from SYS_P_MENU where SYS_CODE = 'TRYSYS'"));

		// by class: a page saved (updated, then copied to a new id) and a template's name taken from its content
		c.get("/_rdcpCommonQuery.action?_queryCode=TRY_PSAVE&id=9003&name=after");
		c.get("/_rdcpCommonQuery.action?_queryCode=TRY_PSAVE&id=9004&SourcePageId=9003&code=trycopy&name=copy");
		assertEquals("after", one("select NAME from RDC_CFG_PAGE where ID = 9003"));
		assertEquals("trycopy", one("select CODE from RDC_CFG_PAGE where ID = 9004"));
		// No name parameter is sent; the name Saved asserted below appears only in the posted
		// content's name attribute.
		c.post("/_rdcpCommonQuery.action?_queryCode=TRY_TSAVE&id=9001", "TemplateContent",
				"<template id=\"9001\" code=\"tmain\" name=\"Saved\" class=\"com.renletro.rdcp.template.SimpleTemplate\"/>");
		assertEquals("Saved", one("select NAME from RDC_CFG_TEMPLATE where ID = 9001"));

		// rdcp-security and RdcpSecurity as the developer 900: edits where granted or master, is refused elsewhere,
		// and sees only those sub-systems
		SecurityFixture.plainUser();
		WebClient dev = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		// TRYSEC1 has EDIT_FLAG 1 and TRYSEC3 has 900 as MASTER, so both edits pass. TRYSEC2's
		// flags are 0, and rdcp-security refuses it with the no-permission message.
		assertTrue(dev.get("/_rdcpCommonQuery.action?_queryCode=TRY_SEC&sys_code=TRYSEC1&name=edited").body().contains("\"code\":0"));
		assertTrue(dev.get("/_rdcpCommonQuery.action?_queryCode=TRY_SEC&sys_code=TRYSEC3&name=edited").body().contains("\"code\":0"));
		assertTrue(dev.get("/_rdcpCommonQuery.action?_queryCode=TRY_SEC&sys_code=TRYSEC2&name=edited").body().contains("你没有权限进行修改"));
		// Exactly the two allowed rows changed, and TRYSEC2 keeps its name.
		assertEquals("2", one("select count(*) from SYS_BI_SYSTEM where CODE like 'TRYSEC%' and NAME = 'edited'"));
		assertEquals("other", one("select NAME from SYS_BI_SYSTEM where CODE = 'TRYSEC2'"));
		// RdcpSecurity(CODE) in the query's where clause limits the list to the systems that user
		// 900 may see.
		String seen = dev.get("/_rdcpCommonQuery.action?_queryCode=TRY_SEC_LIST").body();
		assertTrue(seen, seen.contains("\"value\":\"TRYSEC1\"") && seen.contains("\"value\":\"TRYSEC3\"") && !seen.contains("TRYSEC2"));
		// The admin client gets the same query without that limit, TRYSEC2 included.
		assertTrue(c.get("/_rdcpCommonQuery.action?_queryCode=TRY_SEC_LIST").body().contains("TRYSEC2"));
	}
}
