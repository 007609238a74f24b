/*
 * The class-level setup copies the query, mapping and template files and waits for the mapping,
 * and the files are removed after the class. Before each test, the table and procedure are
 * rewritten and a new login is made, so every test starts from the same three rows. Requests go
 * through /ds with a mapped code or through ACTION with a query id. Answers are checked as raw
 * text, as downloaded workbooks, or as the table's rows from QueryFixture.rows.
 */
package com.renletro.query;

import static com.renletro.query.QueryFixture.ACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;
import com.renletro.security.SecurityFixture;

/**
 * The common query's jobs, run as a user runs them: through DataSourceFilter (/ds?ds=CODE, the codes mapped in
 * WEB-INF/mappings) and through the query action _commonQuery, on the query file qtest/T_QUERY.xml.
 */
public class QueryIT {

	/**
	 * Replaced before every test by a newly logged-in client.
	 */
	private WebClient c;

	@Before
	public void login() throws Exception {
		c = new WebClient().login();
	}

	@BeforeClass
	public static void files() throws Exception {
		QueryFixture.files();
	}

	@AfterClass
	public static void removeFiles() throws Exception {
		QueryFixture.removeFiles();
	}

	/**
	 * Runs before each test, so renames, inserts and deletes made by one test never reach the
	 * next.
	 */
	@Before
	public void rows() throws Exception {
		QueryFixture.table();
	}

	@Test
	public void listAndPage() throws Exception {
		// JSON (default), through the data source: a page of 2 rows of 3, the alias as column name, col-formats
		String json = c.get("/ds?ds=QTEST_LIST&pageSize=2&page=1").body();
		// Three rows at pageSize 2 make 2 pages. Page 1 holds ids 1 and 2, so cherry is absent,
		// and row 2 shows QTY as 2.00 and CREATED as 2024/02/03.
		assertTrue(json, json.contains("\"records\":\"3\"") && json.contains("\"total\":\"2\"")
				&& json.contains("\"colName\":[\"ID\",\"ITEM_NAME\",\"QTY\",\"CREATED\"")
				&& json.contains("{\"id\":\"2\",\"cell\":[\"2\",\"banana\",\"2.00\",\"2024/02/03\"") && !json.contains("cherry"));
		// _pageSize=1 makes 3 pages, and page 1 holds only apple.
		json = c.get("/ds?ds=QTEST_LIST&_pageSize=1&page=1").body();
		assertTrue(json, json.contains("\"total\":\"3\"") && !json.contains("banana"));
		// EasyUI grid, second page
		String grid = c.get(ACTION + "Q_LIST&result=easyui&page=2&rows=2").body();
		// Page 2 at 2 rows a page holds only the third row. total here is the row count, 3.
		assertTrue(grid, grid.contains("\"total\":\"3\"") && grid.contains("\"ITEM_NAME\":\"cherry\"") && !grid.contains("apple"));
		// list-cols written with a space after the comma
		grid = c.get(ACTION + "Q_LIST&result=easyui&paging=false&list-cols=ID,%20QTY").body();
		// Only ID and QTY come back despite the space in the list, with QTY shown as 1.50.
		assertTrue(grid, grid.contains("\"rows\":[{\"ID\":\"1\",\"QTY\":\"1.50\"},"));
		// FreeMarker template file and inline template, all rows (no paging), a like condition
		assertEquals("{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},\"body\":{\"page\":1,\"rows\":"
				+ "[{\"id\":\"1\",\"name\":\"apple\"},{\"id\":\"2\",\"name\":\"banana\"}]}\n}",
				c.get(ACTION + "Q_LIST&result=ftl&name=a&paging=false").body());
		// name=an matches only banana.
		assertEquals("{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},\"body\":[\"banana\"]}",
				c.get(ACTION + "Q_LIST&result=template&name=an").body());
	}

	@Test
	public void longNumbersAndFooterSums() throws Exception {
		// all twenty digits; the footer's rows apart, their text as the query gives it
		String grid = c.get(ACTION + "Q_SUM&result=easyui").body();
		// BIG has twenty digits, more than the nineteen a long can hold, so it must arrive as text
		// intact. The footer's Total is 1.5 + 2 + 3.25 = 6.75 and its Max is 3.25.
		assertTrue(grid, grid.contains("\"BIG\":\"12345678901234567891\"") && grid.endsWith(
				",\"footer\":[{\"name\":\"Total\",\"qty\":\"6.75\"},{\"name\":\"Max\",\"qty\":\"3.25\"}]}}"));
		String json = c.get(ACTION + "Q_SUM").body();
		// In the default JSON both footer rows merge into one userdata object, so the key "name"
		// appears twice.
		assertTrue(json, json.contains("\"cell\":[\"1\",\"12345678901234567891\"")
				&& json.contains("\"userdata\":{\"name\":\"Total\",\"qty\":\"6.75\",\"name\":\"Max\","));
		// The CSV of Q_SUM carries only the columns headed No and Big.
		assertEquals("No,Big\n1,12345678901234567891", c.get(ACTION + "Q_SUM&result=excel&engine=csv").body().trim());
	}

	@Test
	public void export() throws Exception {
		HttpResponse<String> csv = c.get(ACTION + "Q_LIST&result=excel&engine=csv");
		assertEquals("attachment; filename=items.csv", csv.headers().firstValue("Content-disposition").orElse(""));
		// In the CSV, QTY loses the two-place padding of the grid: 1.5, 2, 3.25.
		assertEquals("No,Item,Quantity\n1,apple,1.5\n2,banana,2\n3,cherry,3.25", csv.body().trim());
		// The default engine and poi with version=03 both give .xls, while poi alone gives .xlsx.
		// WorkbookFactory opens either format.
		assertSheet(c.getBytes(ACTION + "Q_LIST&result=excel"), "items.xls"); // JXL
		assertSheet(c.getBytes(ACTION + "Q_LIST&result=excel&engine=poi&version=03"), "items.xls");
		assertSheet(c.getBytes(ACTION + "Q_LIST&result=excel&engine=poi"), "items.xlsx");
	}

	@Test
	public void csvQuotesAValueWithAQuoteOrALineBreak() throws Exception {
		try (Connection con = QueryFixture.connect(); Statement s = con.createStatement()) {
			s.execute("UPDATE QRY_T_ITEM SET NAME = 'apple \"fuji\"' WHERE ID = 1");
			s.execute("UPDATE QRY_T_ITEM SET NAME = 'banana' || CHR(10) || 'split' WHERE ID = 2");
		}
		// A value holding a quote or a line break is enclosed in quotes with inner quotes doubled,
		// so apple "fuji" becomes "apple ""fuji""". Values without either, like cherry, stay bare.
		assertEquals("No,Item,Quantity\n1,\"apple \"\"fuji\"\"\",1.5\n2,\"banana\nsplit\",2\n3,cherry,3.25",
				c.get(ACTION + "Q_LIST&result=excel&engine=csv").body().trim());
	}

	private static void assertSheet(HttpResponse<byte[]> r, String file) throws Exception {
		assertEquals("attachment; filename=" + file, r.headers().firstValue("Content-disposition").orElse(""));
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(r.body()))) {
			Sheet s = wb.getSheetAt(0);
			// Row 0 is the header and row 3 the third data row; cell 1 is the Item column.
			assertEquals("Item", s.getRow(0).getCell(1).getStringCellValue());
			assertEquals("cherry", s.getRow(3).getCell(1).getStringCellValue());
		}
	}

	@Test
	public void loadForm() throws Exception {
		assertEquals("{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},"
				+ "\"body\":[{\"qty\":1.5,\"item_name\":\"apple\",\"id\":1}]}", c.get(ACTION + "Q_FORM_DATA&id=1").body().trim());
		assertEquals("{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},"
				+ "\"body\":{\"ID\":2,\"ITEM_NAME\":\"banana\",\"QTY\":2}\n}", c.get(ACTION + "Q_FORM_MAP&id=2").body());
		assertEquals("{\"code\":\"cherry\",\"id\":3,\"name\":\"cherry\",\"super_admin\":0}", c.get(ACTION + "Q_FORM_BEAN&id=3").body());
		// bean: the SELECT made from the table's columns and primary key
		String bean = c.get(ACTION + "Q_BEAN&id=1").body();
		// Only the start is compared, leaving CREATED's value unchecked.
		assertTrue(bean, bean.startsWith("{\"ID\":1,\"NAME\":\"apple\",\"QTY\":1.5,\"CREATED\":"));
	}

	@Test
	public void save() throws Exception {
		String r = c.get("/ds?ds=QTEST_UPDATE&id=1&name=apricot").body();
		// body 1 is the count of rows updated.
		assertTrue(r, r.contains("\"body\":1") && r.contains("更新成功"));
		r = c.get(ACTION + "Q_BATCH&id1=1&id2=3&add=10").body();
		// One row updated per statement, [1,1]: adding 10 gives 1.5 → 11.5 and 3.25 → 13.25, and
		// row 1 already reads apricot.
		assertTrue(r, r.contains("\"body\":[1,1]"));
		assertEquals("1:apricot:11.5\n2:banana:2\n3:cherry:13.25\n", QueryFixture.rows());
		// auto-update: an INSERT from the table's columns; set-value gives the id, script the upper-cased name,
		// query-ref then runs Q_AUTO_LOG on the new row
		r = c.get(ACTION + "Q_AUTO&name=kiwi&qty=4&created=2024-05-06%2008:00:00").body();
		assertTrue(r, r.contains("\"body\":[1]"));
		c.get(ACTION + "Q_AUTO_UPD&id=2&name=blueberry&qty=99"); // update-cols: NAME only
		c.get(ACTION + "Q_AUTO_DEL&id=3");
		// Row 4 is the new kiwi, stored upper-cased; the posted qty 4 reads 40 after the query's
		// steps. Row 2 takes only the new NAME, keeping qty 2 rather than 99, and row 3 is gone.
		assertEquals("1:apricot:11.5\n2:blueberry:2\n4:KIWI:40\n", QueryFixture.rows());
	}

	@Test
	public void batchStatementWithAQuestionMarkInALiteral() throws Exception {
		c.get(ACTION + "Q_BATCH_LITERAL&id1=1&qty=7&id2=2");
		// The '?' inside the literal stays text: row 1 becomes "why?" while the real parameter
		// sets row 2's qty to 7.
		assertEquals("1:why?:1.5\n2:banana:7\n3:cherry:3.25\n", QueryFixture.rows());
	}

	@Test
	public void autoDeleteOnATableWithoutKeyDeletesNothing() throws Exception {
		// QRY_T_NOTE has no primary key. The auto-delete for id 1 must leave both rows, and the
		// table is dropped in finally.
		try (Connection con = QueryFixture.connect(); Statement s = con.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS QRY_T_NOTE (ID NUMBER(10), TEXT VARCHAR2(50))");
			s.execute("DELETE FROM QRY_T_NOTE");
			s.execute("INSERT INTO QRY_T_NOTE VALUES (1, 'one'), (2, 'two')");
			c.get(ACTION + "Q_AUTO_DEL_NOTE&id=1");
			try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM QRY_T_NOTE")) {
				rs.next();
				assertEquals(2, rs.getInt(1));
			} finally {
				s.execute("DROP TABLE QRY_T_NOTE");
			}
		}
	}

	@Test
	public void failingCheckCountStopsTheSave() throws Exception {
		// No row has id 99. The check count raises "no item 99" on the error page, and all rows
		// stay as @Before wrote them.
		String r = c.get("/ds?ds=QTEST_UPDATE&id=99&name=x").body();
		assertTrue(r, r.contains("<h3 id=\"message\">java.lang.Exception: no item 99</h3>"));
		assertEquals("1:apple:1.5\n2:banana:2\n3:cherry:3.25\n", QueryFixture.rows());
	}

	@Test
	public void callProcedures() throws Exception {
		String r = c.get(ACTION + "Q_CALL&id=1&name=apricot").body();
		assertTrue(r, r.contains("运行存储过程成功"));
		r = c.get(ACTION + "Q_CALL_FAIL&id=1").body();
		// QRY_P_NONE does not exist, so the answer names it and carries no success.
		assertTrue(r, r.contains("QRY_P_NONE") && !r.contains("success"));
		c.get(ACTION + "Q_BATCHCALL&id1=2&name1=blueberry&id2=3&name2=cranberry");
		assertEquals("1:apricot:1.5\n2:blueberry:2\n3:cranberry:3.25\n", QueryFixture.rows());
		// trans: the second call fails, the first is taken back
		c.get(ACTION + "Q_BATCHCALL_FAIL&id=1&name=gone");
		// Rows equal those at the earlier check: id 1 still reads apricot, not gone.
		assertEquals("1:apricot:1.5\n2:blueberry:2\n3:cranberry:3.25\n", QueryFixture.rows());
		// without trans the failing call is reported, not answered as done
		r = c.get(ACTION + "Q_BATCHCALL_FAIL_NOTRANS&id=1&name=gone").body();
		assertTrue(r, r.contains("QRY_P_NONE"));
	}

	@Test
	public void scriptRefusesOrChangesTheSave() throws Exception {
		String r = c.get(ACTION + "Q_SCRIPT&id=1&name=no").body();
		// The script refuses the name "no" and, in the next call, stores fig upper-cased as FIG.
		assertTrue(r, r.contains("not this name"));
		c.get(ACTION + "Q_SCRIPT&id=2&name=fig");
		assertEquals("1:apple:1.5\n2:FIG:2\n3:cherry:3.25\n", QueryFixture.rows());
	}

	@Test
	public void theMappingsFunctionsDecideWhoIsServed() throws Exception {
		SecurityFixture.plainUser(); // holds function 2, not 1
		WebClient user = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		assertTrue(user.get("/ds?ds=QTEST_FUNC2&__resultType=json").body().contains("apple"));
		// Without function 1 the answer carries code -98 instead of rows.
		assertTrue(user.get("/ds?ds=QTEST_FUNC1&__resultType=json").body().contains("\"code\":-98"));
	}

	@Test
	public void requestWithoutDataSourceGetsTheFiltersError() throws Exception {
		HttpResponse<String> r = c.get("/ds", "Accept-Charset", "utf-8");
		// With no ds parameter the filter throws a ServletException, which arrives as status 500
		// with its message in the body.
		assertEquals(500, r.statusCode());
		assertTrue(r.body(), r.body().contains("javax.servlet.ServletException: 请指定要请求的数据资源"));
	}
}
