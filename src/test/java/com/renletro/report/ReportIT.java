/*
 * Runs the report queries of one query file through the common query action and checks what each
 * renderer writes: jqGrid JSON, an HTML table, chart JSON, an Excel workbook and a PNG image, plus
 * two error messages. copyQueries puts the file into the web root's query folder before any test.
 * Each test then asks for one query id as a freshly logged-in client. removeQueries deletes the
 * file and then the folder after all tests.
 */
package com.renletro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * Report queries (executor "report") run through the common query action of the started program; each renderer
 * that the query's result picks writes the report for rows made in the query's SQL.
 */
public class ReportIT {

	/**
	 * Its last name, report-it, is the folder part of the _queryFile parameter in every request
	 * below.
	 */
	private static final Path QUERY_DIR = Paths.get(WebClient.WEBROOT, "WEB-INF/querys/report-it");

	@BeforeClass
	public static void copyQueries() throws Exception {
		Files.createDirectories(QUERY_DIR);
		Files.copy(Paths.get("src/test/resources/report/Q_REPORT_IT.xml"), QUERY_DIR.resolve("Q_REPORT_IT.xml"),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterClass
	public static void removeQueries() throws Exception {
		Files.deleteIfExists(QUERY_DIR.resolve("Q_REPORT_IT.xml"));
		// The folder goes after the file because Files.deleteIfExists throws
		// DirectoryNotEmptyException on a folder that still holds entries.
		Files.deleteIfExists(QUERY_DIR);
	}

	private static HttpResponse<String> report(String queryId) throws Exception {
		// Every call logs in a new client, so no session or cookie is shared between requests or
		// tests.
		return new WebClient().login().get("/_commonQuery.action?_queryFile=report-it/Q_REPORT_IT&_queryId=" + queryId);
	}

	/** The binary renderers (excel, image) write bytes, so they are read as bytes. */
	private static HttpResponse<byte[]> reportBytes(String queryId) throws Exception {
		return new WebClient().login().getBytes("/_commonQuery.action?_queryFile=report-it/Q_REPORT_IT&_queryId=" + queryId);
	}

	@Test
	public void gridRendersJqGridJsonWithSqlAxesAndSeries() throws Exception {
		// Two rows, Jan and Feb, each an x-axis value followed by one cell per series; Feb's
		// missing second value is written as null, and page, total and records describe a single
		// page.
		assertEquals("{\"page\":1,\"total\":1,\"records\":2,\"rows\":[{\"id\":\"01\",\"cell\":[\"Jan\",10,20]},"
				+ "{\"id\":\"02\",\"cell\":[\"Feb\",30,null]}]}", report("Q_RPT_GRID").body().trim());
	}

	@Test
	public void htmlRendersStaticResultSetWithSeriesGroup() throws Exception {
		String body = report("Q_RPT_HTML").body();
		// The series group header spans both series columns; below it, Feb's missing Costs value
		// comes out as an empty cell.
		assertTrue(body, body.contains("<th colspan=\"2\">Money</th>"));
		assertTrue(body, body.contains("<th>Sales</th><th>Costs</th>"));
		assertTrue(body, body.contains("<tr><th>Jan</th><td>10</td><td>20</td></tr>"));
		assertTrue(body, body.contains("<tr><th>Feb</th><td>30</td><td></td></tr>"));
	}

	@Test
	public void ofcRendersChartJsonAsPlainText() throws Exception {
		HttpResponse<String> r = report("Q_RPT_OFC");
		assertEquals("{\"title\":{\"text\":\"\"},\"elements\":[{\"type\":\"bar\",\"text\":\"Sales\",\"values\":[150,30]}],"
				+ "\"x_axis\":{\"labels\":{\"labels\":[\"Jan\",\"Feb\"]}},\"y_axis\":{\"min\":0,\"max\":150}}", r.body().trim());
		// the query asks for application/json; the OFC renderer sets text/plain
		assertTrue(r.headers().firstValue("Content-Type").orElse(""),
				r.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
	}

	@Test
	public void excelRendersOneRowPerXAxisAndOneColumnPerSeries() throws Exception {
		HttpResponse<byte[]> r = reportBytes("Q_RPT_EXCEL");
		assertTrue(r.headers().firstValue("Content-Type").orElse(""),
				r.headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(r.body()))) {
			HSSFSheet sheet = book.getSheetAt(0);
			// getLastRowNum is zero-based, so 2 means three rows: the series header and one row
			// each for Jan and Feb.
			assertEquals(2, sheet.getLastRowNum());
			assertEquals("Sales", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("Costs", sheet.getRow(0).getCell(2).getStringCellValue());
			assertEquals("Jan", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals(10, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
			assertEquals(20, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
			assertEquals("Feb", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(30.5, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
			// A missing value gets no cell at all, so getCell answers null rather than a blank
			// cell.
			assertEquals(null, sheet.getRow(2).getCell(2));
		}
	}

	@Test
	public void imageRendersPngChartOfTheGivenSize() throws Exception {
		HttpResponse<byte[]> r = reportBytes("Q_RPT_IMAGE");
		assertTrue(r.headers().firstValue("Content-Type").orElse(""),
				r.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
		// ImageIO.read gives null for bytes that no installed reader recognises, so a body that is
		// not an image fails at getWidth with a NullPointerException.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.body()));
		assertEquals(480, image.getWidth());
		assertEquals(320, image.getHeight());
	}

	@Test
	public void reportErrorsReachTheUser() throws Exception {
		// Both failures are checked only by the message in the body; the status code is not
		// asserted.
		String body = report("Q_RPT_BAD_PROVIDER").body();
		assertTrue(body, body.contains("生成报表失败"));
		body = report("Q_RPT_STATIC_NO_X").body();
		assertTrue(body, body.contains("static类型的结果集必须指定xaxis-col参数"));
	}
}
