/*
 * Each test builds a one-sheet workbook in memory with POI and posts it as a multipart upload to
 * the import action, with config it_goods and configId goods, under its own fresh user session.
 * The JSON answer's body is empty when every row went in; otherwise it names an errors file. setUp
 * must run first: it places the mapping and creates the target table and sequence. The tests then
 * read the database directly to see what was written.
 */
package com.renletro.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * FileImportAction.importData with the mapping WEB-INF/imports/it_goods.xml: a clean .xlsx sheet is checked, staged
 * and moved into its table; a .xls sheet with bad cells gives the errors file (checkers and listener), which downloads.
 */
public class FileImportIT {

	@BeforeClass
	public static void setUp() throws Exception {
		Fixtures.place("/fileimport/it_goods.xml", "WEB-INF/imports/it_goods.xml");
		Fixtures.exec("CREATE TABLE IF NOT EXISTS IT_IMPORT_GOODS (ID NUMBER(18) PRIMARY KEY, CODE VARCHAR2(20), QTY NUMBER(10),"
				+ " BIG NUMBER(18), WEIGHT NUMBER(10,3), PRICE NUMBER(12,2), NOTE VARCHAR2(50))",
				"CREATE SEQUENCE IF NOT EXISTS IT_IMPORT_GOODS_SEQ", "DELETE FROM IT_IMPORT_GOODS");
	}

	@AfterClass
	public static void tearDown() {
		Fixtures.removePlaced();
	}

	/**
	 * Row 0 is always the six-name header, and the given rows are copied in after it from row 1.
	 * Numbers become numeric cells via doubleValue and strings become text cells. A null leaves
	 * its cell absent, so { null, 1 } gives a row with only column 1 set.
	 */
	private static byte[] sheet(Workbook book, Object[]... rows) throws Exception {
		Sheet s = book.createSheet("goods");
		Object[] header = { "CODE", "QTY", "BIG", "WEIGHT", "PRICE", "NOTE" };
		Object[][] all = new Object[rows.length + 1][];
		all[0] = header;
		System.arraycopy(rows, 0, all, 1, rows.length);
		for (int r = 0; r < all.length; r++) {
			Row row = s.createRow(r);
			for (int c = 0; c < all[r].length; c++) {
				if (all[r][c] instanceof Number) {
					// Even a long such as 12345678901L goes in as a double; it is well inside a
					// double's exact range, so BIG reads back with all eleven digits.
					row.createCell(c).setCellValue(((Number) all[r][c]).doubleValue());
				} else if (all[r][c] != null) {
					row.createCell(c).setCellValue((String) all[r][c]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		return out.toByteArray();
	}

	private static JSONObject importFile(WebClient s, String name, byte[] data) throws Exception {
		HttpResponse<String> r = s.postMultipart("/_fileImport.action?method=importData",
				new String[] { "config", "it_goods", "configId", "goods" }, "file", name, data);
		// Passing the body as the assert message shows the server's answer whenever the status is
		// not 200.
		assertEquals(r.body(), 200, r.statusCode());
		return JSON.parseObject(r.body());
	}

	@Test
	public void cleanXlsxSheetIsImportedIntoItsTable() throws Exception {
		WebClient s = Fixtures.session(9101);
		byte[] xlsx = sheet(new XSSFWorkbook(), new Object[] { "AB1", 5, 12345678901L, 1.5, 9.99, "ok" },
				new Object[] { "CD2", 7, 1, 2, 3, "fine" });
		JSONObject r = importFile(s, "goods.xlsx", xlsx);
		// An empty body is the import's answer when no row gave an error.
		assertEquals(r.toJSONString(), "", r.getString("body"));
		// The expected text shows each column's scale. WEIGHT is NUMBER(10,3), so 1.5 reads 1.500
		// and the double 2 reads 2.000. PRICE is NUMBER(12,2), giving 9.99 and 3.00.
		assertEquals(Arrays.asList("AB1|5|12345678901|1.500|9.99|ok", "CD2|7|1|2.000|3.00|fine"),
				Fixtures.column("SELECT CODE || '|' || QTY || '|' || BIG || '|' || WEIGHT || '|' || PRICE || '|' || NOTE"
						+ " FROM IT_IMPORT_GOODS ORDER BY CODE"));
		// The import record is reached through the staged detail row whose C_1 is 'AB1'. MAX picks
		// the newest import that staged it, and its STATUS should read "1".
		assertEquals(Arrays.asList("1"), Fixtures.column("SELECT STATUS FROM SYS_CM_IMPORT_RECORD WHERE ID ="
				+ " (SELECT MAX(IMPORT_ID) FROM SYS_CM_IMPORT_DETAIL WHERE C_1 = 'AB1')"));
	}

	@Test
	public void emptyCellsBelowTheDataEndTheSheet() throws Exception {
		WebClient s = Fixtures.session(9103);
		byte[] xlsx = sheet(new XSSFWorkbook(), new Object[] { "GH4", 4, 4, 4, 4, "last" },
				new Object[] { "", "", "", "", "", "" });
		JSONObject r = importFile(s, "goods.xlsx", xlsx);
		// GH4 is read and deleted before any assert runs, so a failing assert still leaves the
		// table clean for the next run.
		List<String> notes = Fixtures.column("SELECT NOTE FROM IT_IMPORT_GOODS WHERE CODE = 'GH4'");
		Fixtures.exec("DELETE FROM IT_IMPORT_GOODS WHERE CODE = 'GH4'");
		assertEquals(r.toJSONString(), "", r.getString("body"));
		assertEquals(Arrays.asList("last"), notes);
	}

	@Test
	public void badCellsOfAnXlsSheetGoToTheErrorsFile() throws Exception {
		WebClient s = Fixtures.session(9102);
		// The errors file counts the header as row 1, so these rows are [2], [3] and [4]. Row 2 is
		// expected to fail on all six columns. Row 3 fails twice: QTY 2000 lies outside [0,1000]
		// and NOTE triggers the listener. Row 4 lacks CODE.
		byte[] xls = sheet(new HSSFWorkbook(), new Object[] { "bad", "x", "1.5", "abc", "p", "far too long text" },
				new Object[] { "EF3", 2000, 1, 1, 1, "BLOCKED" }, new Object[] { null, 1, 1, 1, 1, "no code" });
		JSONObject r = importFile(s, "goods.xls", xls);
		String errorFile = r.getString("body");
		assertTrue(r.toJSONString(), errorFile.endsWith("error.txt"));

		// The name from the answer goes back unchanged to the download method, in the same session
		// that imported.
		HttpResponse<String> d = s.get("/_fileImport.action?method=download&path=" + errorFile);
		assertEquals(200, d.statusCode());
		String errors = d.body();
		for (String col : new String[] { "CODE", "QTY", "BIG", "WEIGHT", "PRICE", "NOTE" }) {
			assertTrue(col + " in\n" + errors, errors.contains("第 [2] 行的 [" + col + "] 列不正确"));
		}
		assertTrue(errors, errors.contains("第 [3] 行的 [QTY] 列不正确，数值必需在区间[0,1000]内"));
		assertTrue(errors, errors.contains("row 3 blocked by listener"));
		assertTrue(errors, errors.contains("第 [4] 行的 [CODE] 列不能为空"));
		// Neither 'bad' nor 'EF3' may reach the table, even though EF3's cells fail only on range
		// and the listener.
		assertEquals(Arrays.asList("0"), Fixtures.column("SELECT COUNT(*) FROM IT_IMPORT_GOODS WHERE CODE IN ('bad', 'EF3')"));
	}
}
