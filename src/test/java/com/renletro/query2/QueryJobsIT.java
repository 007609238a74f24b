/*
 * Runs the started web program over HTTP with a logged-in WebClient, against a table and a
 * procedure that setUp builds in the database first. setUp also copies the query file, rule and
 * mapping under WEB-INF. Each test then calls _commonQuery.action or /ds and compares the returned
 * body, and tearDown deletes the copied and written files. The reload test writes its own query
 * and mapping files and moves their modified times forward so the program's scans see them as
 * changed. await polls until a scan has caught up.
 */
package com.renletro.query2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * The query jobs of the started program: tree/trees/combos/labelvalue/batchquery/resultset/callResult, the SQL
 * functions and variable scopes, the template methods, the form rules (FrameWorkAction and DataSourceFilter's check)
 * and the reload of changed query and mapping files. The query file, mapping and rule of src/test/resources/query2
 * are copied under the running program's WEB-INF (and removed after); the table IT_Q2_NODE is made here.
 */
public class QueryJobsIT {

	/**
	 * These paths sit under the web root that WebClient uses, so the running program reads them
	 * from its own WEB-INF.
	 */
	private static final File WEB_INF = new File(WebClient.WEBROOT, "WEB-INF");
	private static final File QUERYS = new File(WEB_INF, "querys/it_query2");
	private static final File RULES = new File(WEB_INF, "rules/it_query2");
	private static final File MAPPING = new File(WEB_INF, "mappings/it_query2.xml");
	private static final File RL_MAPPING = new File(WEB_INF, "mappings/it_query2_reload.xml");

	/**
	 * Each query request names the copied file it_query2/Q_IT_QUERY2; a test appends the query id
	 * and its parameters.
	 */
	private static final String Q = "/_commonQuery.action?_queryFile=it_query2/Q_IT_QUERY2&_queryId=";

	@BeforeClass
	public static void setUp() throws Exception {
		// sql_mode=ORACLE lets MariaDB accept NUMBER, VARCHAR2 and the Oracle-style procedure
		// below. The database name comes from the db.name property, with rdcp as the default.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/"
				+ System.getProperty("db.name", "rdcp") + "?sessionVariables=sql_mode=ORACLE", "rdcp", "rdcp");
				Statement st = c.createStatement()) {
			// Dropping the table first lets the class run again on a database left by an earlier
			// run.
			st.execute("DROP TABLE IF EXISTS it_q2_node");
			st.execute("CREATE TABLE it_q2_node (id NUMBER(10) PRIMARY KEY, name VARCHAR2(50), pid NUMBER(10),"
					+ " kind VARCHAR2(10), chk VARCHAR2(5))");
			// Root (1) has Child A (2) and Child B (3), and Leaf (4) sits under Child A. Root's
			// pid of 0 marks it as the top. chk holds the text true or false, which appears in the
			// outputs as chk, checked and selected.
			st.execute("INSERT INTO it_q2_node VALUES (1,'Root',0,'D','true'),(2,'Child A',1,'D','false'),"
					+ "(3,'Child B',1,'D','true'),(4,'Leaf',2,'D','false')");
			// The procedure takes a parent id p and selects that parent's children by id. The CALL
			// and CALLJSON requests below expect exactly those children.
			st.execute("CREATE OR REPLACE PROCEDURE IT_Q2_CHILDREN(c OUT VARCHAR2, p VARCHAR2) AS BEGIN"
					+ " SELECT id, name FROM it_q2_node WHERE pid = p ORDER BY id; END");
		}
		// Copies the test versions from src/test/resources/query2 under WEB-INF before any test
		// runs.
		copy("querys/Q_IT_QUERY2.xml", new File(QUERYS, "Q_IT_QUERY2.xml"));
		copy("rules/IT_Q2_LV.rule", new File(RULES, "IT_Q2_LV.rule"));
		copy("mappings/it_query2.xml", MAPPING);
	}

	@AfterClass
	public static void tearDown() {
		// Files are deleted before their folders, and the it_query2 folders before querys, rules
		// and mappings, because a folder is removed only once it is empty. The reload test's
		// Q_IT_RELOAD.xml and it_query2_reload.xml are listed too. A file that is not there is
		// passed over, because delete just returns false.
		for (File f : new File[] { new File(QUERYS, "Q_IT_QUERY2.xml"), new File(QUERYS, "Q_IT_RELOAD.xml"), QUERYS,
				new File(RULES, "IT_Q2_LV.rule"), RULES, MAPPING, RL_MAPPING, QUERYS.getParentFile(), RULES.getParentFile(), MAPPING.getParentFile() }) {
			f.delete(); // a directory goes only when empty
		}
	}

	/**
	 * The source path is relative to the working directory, so this expects to run from the
	 * project root. REPLACE_EXISTING keeps a file left by an aborted run from failing the copy.
	 */
	private static void copy(String res, File to) throws Exception {
		to.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/query2", res).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		// The old modified time is read before writing, because the write itself changes it. For a
		// new file, before is 0 and the time set is simply now. For a file written 500 ms ago, the
		// time set is that moment plus 2 s, which is ahead of the clock.
		long before = f.lastModified();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(Math.max(System.currentTimeMillis(), before + 2000)); // newer than the last scan saw
	}

	/** Asks until the body holds the text (the mapping monitor scans every 1.5 s). */
	private static String await(WebClient c, String path, String text) throws Exception {
		// Up to 40 tries 250 ms apart, about ten seconds in all, which outlasts several 1.5 s
		// scans. The last body is returned even when the text never appears, so the caller's
		// assertion shows what came back.
		String body = "";
		for (int i = 0; i < 40 && !body.contains(text); i++) {
			if (i > 0) Thread.sleep(250);
			body = c.get(path).body();
		}
		return body;
	}

	@Test
	public void treeTreesCombosLabelValueBatchQueryResultSetAndCallResult() throws Exception {
		WebClient c = new WebClient().login();
		// TREE nests each row under the row whose id equals its pId, and marks rows that have
		// children with isParent. Leaf has no children, so it has neither isParent nor children.
		assertEquals("[{\"id\":\"1\",\"pId\":\"0\",\"name\":\"Root\",\"type\":\"D\",\"chk\":\"true\",\"isParent\":true,\"children\":["
				+ "{\"id\":\"2\",\"pId\":\"1\",\"name\":\"Child A\",\"type\":\"D\",\"chk\":\"false\",\"isParent\":true,\"children\":["
				+ "{\"id\":\"4\",\"pId\":\"2\",\"name\":\"Leaf\",\"type\":\"D\",\"chk\":\"false\"}]},"
				+ "{\"id\":\"3\",\"pId\":\"1\",\"name\":\"Child B\",\"type\":\"D\",\"chk\":\"true\"}]}]",
				c.get(Q + "TREE").body().trim());
		// TREES marks parents closed and leaves open, and adds checked only where chk is true,
		// here Root and Child B.
		assertEquals("[{\"id\":\"1\",\"text\":\"Root\",\"state\":\"closed\",\"checked\":true,\"attributes\":{},\"children\":["
				+ "{\"id\":\"2\",\"text\":\"Child A\",\"state\":\"closed\",\"attributes\":{},\"children\":["
				+ "{\"id\":\"4\",\"text\":\"Leaf\",\"state\":\"open\",\"attributes\":{}}]},"
				+ "{\"id\":\"3\",\"text\":\"Child B\",\"state\":\"open\",\"checked\":true,\"attributes\":{}}]}]",
				c.get(Q + "TREES").body().trim());
		// Only the children of pid 1 are listed. Child B, whose chk is true, is the one marked
		// selected, and the kind column is carried along.
		assertEquals("[{\"id\":\"2\",\"text\":\"Child A\",\"kind\":\"D\"},{\"id\":\"3\",\"text\":\"Child B\",\"selected\":true,\"kind\":\"D\"}]",
				c.get(Q + "COMBOS&pid=1").body().trim());
		// Labels come back percent-escaped, so the space in Child A is sent as %20.
		assertTrue(c.get(Q + "LABELVALUE&pid=1").body().endsWith(
				"\"body\":[{\"label\":\"Child%20A\",\"value\":\"2\"},{\"label\":\"Child%20B\",\"value\":\"3\"}]}"));
		// One BATCH request returns a name list, an update count and a row count together.
		assertTrue(c.get(Q + "BATCH&pid=1").body().endsWith(
				"\"body\":{\"names\":[\"Child%20A\",\"Child%20B\"],\"updated\":1,\"count\":4}}"));
		// RESULTSET returns the name of row 2 as a single JSON string.
		assertEquals("\"Child A\"", c.get(Q + "RESULTSET&id=2").body());
		assertTrue(c.get(Q + "CALL&pid=1").body().endsWith("\"body\":[\"Child%20A\",\"Child%20B\"]}"));
		// json, callResult's default: the rows as PageListJSonHandler writes them, each call its own
		String json = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},\"body\":{\"page\":\"1\","
				+ "\"total\":\"0\",\"records\":\"0\",\"colName\":[\"id\",\"name\"],\"rows\":[";
		assertEquals(json + "{\"id\":\"2\",\"cell\":[\"2\",\"Child%20A\"]},{\"id\":\"3\",\"cell\":[\"3\",\"Child%20B\"]}]}}",
				c.get(Q + "CALLJSON&pid=1").body());
		assertEquals(json + "{\"id\":\"4\",\"cell\":[\"4\",\"Leaf\"]}]}}", c.get(Q + "CALLJSON&pid=2").body());
	}

	@Test
	public void functionsVariablesAndTemplateMethods() throws Exception {
		WebClient c = new WebClient().login();
		// ids is sent twice so the query gets a multi-valued parameter. kw=Child matches names
		// that start with Child, and none end with it, so endwith is empty.
		String funcs = c.get(Q + "FUNCS&ids=1&ids=3&kw=Child&g=x").body();
		assertTrue(funcs, funcs.contains("{\"label\":\"in\",\"value\":\"2\"},{\"label\":\"like\",\"value\":\"Child%20A\"},"
				+ "{\"label\":\"startwith\",\"value\":\"Child%20A\"},{\"label\":\"endwith\",\"value\":\"\"},"
				+ "{\"label\":\"array\",\"value\":\"3\"},{\"label\":\"encrypt\",\"value\":\"a82fea383f121c803741f8de1c209734\"},"));
		// guid and guiddb change from call to call, so they are matched against a pattern of 32
		// upper-case hex digits instead of being compared.
		assertTrue(funcs, funcs.matches(".*\\{\"label\":\"guid\",\"value\":\"[0-9A-F]{32}\"},\\{\"label\":\"guiddb\",\"value\":\"[0-9A-F]{32}\"},"
				+ "\\{\"label\":\"func\",\"value\":\"Child%20A\"}.*"));
		// With boom set, the query fails, and the exception text with the message Stopped reaches
		// the body.
		assertTrue(c.get(Q + "FUNCS&ids=1&kw=x&boom=Stopped").body().contains("java.lang.Exception: Stopped"));

		c.get("/_theme.action?theme=blue"); // the session attribute _sr_frame_theme_
		// The first two labels read the request parameter who and the session value set just
		// above; ru and query come from two further variable scopes.
		assertTrue(c.get(Q + "VARS&who=me").body().endsWith("\"body\":[{\"label\":\"param\",\"value\":\"me\"},"
				+ "{\"label\":\"session\",\"value\":\"blue\"},{\"label\":\"ru\",\"value\":\"RDCP\"},{\"label\":\"query\",\"value\":\"set\"}]}"));

		assertTrue(c.get(Q + "TEMPLATE_METHODS").body().endsWith("\"body\":{\"escape\":\"a%20b\",\"unescape\":\"\u4E2D\","
				+ "\"unicode\":\"\\\\u4E2D\",\"encrypt\":\"900150983cd24fb0d6963f7d28e17f72\",\"decrypt\":\"v\",\"aslist\":0,"
				+ "\"array\":\"q\",\"json\":\"x\",\"var\":\"RDCP\"}}"));
		// half past midnight prints hour 00, not 24
		assertTrue(c.get(Q + "DATETIME").body().endsWith("\"body\":{\"at\":\"2020-01-02 00:30:00\"}}"));
	}

	@Test
	public void formRulesAreServedAndCheckedBeforeTheQuery() throws Exception {
		WebClient c = new WebClient().login();
		// The served rule is IT_Q2_LV.rule, copied in setUp, with pid as a NUMBER field with its
		// own nullmessage, and a tag field.
		String rules = c.get("/_frameWork.action?method=getValidateRules&rule=IT_Q2_LV").body();
		assertTrue(rules, rules.contains("\"code\":\"pid\"") && rules.contains("\"nullmessage\":\"pid is required\"")
				&& rules.contains("\"type\":\"NUMBER\"") && rules.contains("\"code\":\"tag\""));
		// await is needed here because the mapping copied in setUp is seen only after the
		// monitor's next scan. The later requests in this test rely on that scan having happened.
		assertTrue(await(c, "/ds?ds=IT_Q2_LV&pid=1", "Child%20B").contains("{\"label\":\"Child%20B\",\"value\":\"3\"}"));
		// the mapping is loaded (above): its code is listed
		assertTrue(c.get("/_frameWork.action?method=getAllDataSource&dsName=q2_l").body().contains("\"body\":[\"IT_Q2_LV\"]"));
		// Without pid, the rule fails and its nullmessage is sent as an item of an HTML list.
		assertTrue(c.get("/ds?ds=IT_Q2_LV").body().contains("<li>pid is required</li>"));
		HttpResponse<String> tooLong = c.get("/ds?ds=IT_Q2_LV&pid=1234");
		// pid=1234 is refused by the rule. The body has a message list and no label, so the query
		// did not run.
		assertTrue(tooLong.body(), tooLong.body().contains("<ul id=\"messages\"><li>") && !tooLong.body().contains("label"));
		// A pid that is not a number is refused the same way.
		assertTrue(c.get("/ds?ds=IT_Q2_LV&pid=x").body().contains("<ul id=\"messages\"><li>"));
	}

	@Test
	public void changedQueryAndMappingFilesAreReloaded() throws Exception {
		WebClient c = new WebClient().login();
		File qf = new File(QUERYS, "Q_IT_RELOAD.xml");
		String query = "<query-config><query id=\"ONE\" type=\"resultset\"><stmt>SELECT '%s' FROM dual</stmt>"
				+ "<param name=\"handler\">com.renletro.foundation.dbutil.StringHandler</param></query>"
				+ "<query id=\"TWO\" type=\"resultset\"><stmt>SELECT 'two' FROM dual</stmt>"
				+ "<param name=\"handler\">com.renletro.foundation.dbutil.StringHandler</param></query></query-config>";
		String mapping = "<mappings><ds name=\"IT_Q2_RL\" type=\"url\"><url>/_commonQuery.action?_queryFile=it_query2/Q_IT_RELOAD"
				+ "&amp;_queryId=%s</url></ds></mappings>";
		// The query file is written before the mapping, so that it is already on disk when a scan
		// picks up IT_Q2_RL.
		write(qf, String.format(query, "one"));
		write(RL_MAPPING, String.format(mapping, "ONE"));
		assertEquals("\"one\"", await(c, "/ds?ds=IT_Q2_RL", "\"one\""));

		// The changed query file is answered at once without await, so it is read again on the
		// request; the mapping still points to ONE.
		write(qf, String.format(query, "uno"));
		assertEquals("\"uno\"", c.get("/ds?ds=IT_Q2_RL").body());

		// Pointing the mapping at TWO needs await, because only a later scan picks the change up.
		write(RL_MAPPING, String.format(mapping, "TWO"));
		assertEquals("\"two\"", await(c, "/ds?ds=IT_Q2_RL", "\"two\""));
	}
}
