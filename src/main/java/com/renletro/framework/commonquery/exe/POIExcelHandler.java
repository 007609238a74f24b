/*
 * Writes a JDBC result set as an Excel workbook, either as a download on the HTTP response or to
 * an output stream in the query context. It resolves the file name, an optional template and the
 * format version, and it adjusts the file extension to match the version. Without a template it
 * creates numbered sheets, each starting with a header row, and moves to a new sheet once a sheet
 * reaches the maxrow limit. With a template it appends all rows to the template's first sheet and
 * never rolls over. Rows stream through SXSSF for .xlsx, and its temporary data is disposed after
 * the workbook is written.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.module.res.ResourceTypeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>Description: 导出Excel ResultSetHandler（使用POI实现）</p>
 */
class POIExcelHandler implements ResultSetHandler {

	@Override
	public Object handle(ResultSet rs) throws Exception {
		QueryContext cxt = PageListExecutor.getContext();

		String expFileName = (String) cxt.getParams().get("fileName");
		if (StringUtil.isNull(expFileName)) {
			expFileName = cxt.getQueryParam("exp-file");
		}
		if (StringUtil.isNull(expFileName)) {
			expFileName = "EXPORT_" + ToString.date(new Date(), "yyyyMMdd");
		}
		// 模板路径
		String template = (String) cxt.getParams().get("exp-template-path");
		// The template path comes from the request parameters, else the query parameters;
		// useTemplate is true when either one is non-empty.
		boolean useTemplate = false;
		if (StringUtil.isNull(template)) {
			template = cxt.getQueryParam("exp-template-path");
			if (!StringUtil.isNull(template)) {
				useTemplate = true;
			}
		} else
			useTemplate = true;

		String version = (String) cxt.getParams().get("version");
		if (useTemplate) {
			// With a template, its extension decides the format and overrides any "version"
			// parameter: ".xlsx" gives "07", anything else gives "03".
			version = template.toLowerCase().endsWith(".xlsx") ? "07" : "03";
		} else {
			// Without a template, the format is the "version" parameter, or "07" when that is
			// absent.
			version = StringUtil.isNull(version) ? "07" : version;
		}

		// The extension is forced to match the version: under "07", "a.xls" becomes "a.xlsx" and
		// "a" becomes "a.xlsx"; under "03", "a.xlsx" becomes "a.xls" by dropping its last
		// character.
		if ("07".equals(version)) {
			if (expFileName.toLowerCase().endsWith(".xls")) {
				expFileName = expFileName + "x";
			} else if (!expFileName.toLowerCase().endsWith(".xlsx")) {
				expFileName += ".xlsx";
			}
		} else {
			if (expFileName.toLowerCase().endsWith(".xlsx")) {
				expFileName = expFileName.substring(
						0, expFileName.length() - 1);
			} else if (!expFileName.toLowerCase().endsWith(".xls")) {
				expFileName += ".xls";
			}
		}

		OutputStream out = null;

		HttpServletResponse resp = (HttpServletResponse) cxt.get("_Sunrise_Response");
		if (resp != null) {
			resp.reset();
			resp.setCharacterEncoding(Constants.getEncoding());
			resp.setContentType("application/x");
			resp.setHeader("Content-disposition", "attachment; filename="
					+ StringUtil.toUtf8String(expFileName));
			// A binary stream is used here, because the workbook writes bytes, not characters.
			out = resp.getOutputStream();
		} else {
			out = (OutputStream) cxt.get("_Sunrise_OutputStream");
		}
		if (out == null) {
			return null;
		}

		String expCols = (String) cxt.getParams().get("exp-cols");
		if (StringUtil.isNull(expCols)) {
			expCols = cxt.getQueryParam("exp-cols");
		}
		if (StringUtil.isNull(expCols)) {
			throw new Exception("使用导出功能必须为Query配置exp-cols参数");
		}

		String expNames = (String) cxt.getParams().get("exp-names");
		if (StringUtil.isNull(expNames)) {
			expNames = cxt.getQueryParam("exp-names");
		}
		if (StringUtil.isNull(expNames)) {
			expNames = expCols;
		}

		String[] cols = expCols.split(",");
		String[] names = expNames.split(",");
		for (int i = 0; i < cols.length; i++) {
			cols[i] = cols[i].trim();
		}

		ResultSetMetaData rsmd = rs.getMetaData();
		// The mapping is built as in the CSV export; an unmatched column keeps type 0, which falls
		// to the default branch and raises the "not in result" exception on the first row.
		int[][] colMap = new int[cols.length][2];
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String rsColName = rsmd.getColumnName(i);
			for (int j = 0; j < cols.length; j++) {
				if (rsColName.equalsIgnoreCase(cols[j])) {
					colMap[j][0] = i;
					colMap[j][1] = rsmd.getColumnType(i);
				}
			}
		}
		int sheetIdx = 0;
		// Data starts at row 1, because row 0 holds the header in generated sheets.
		int rowIdx = 1;
		boolean newSheet = true;
		int maxrow = PageListExecutor.MAX_SHEET_ROW_COUNT;
		try {
			// A missing or non-numeric "maxrow" makes parseInt throw, and the default limit is
			// kept.
			maxrow = Integer.parseInt((String) cxt.getParams().get("maxrow"));
		} catch (Exception e) {
		}

		FrameworkConfig dsConfig = FrameworkConfig.getInstance();
		// This is the number of rows SXSSF keeps in memory before flushing to temporary storage;
		// it is read from configuration and defaults to 100.
		int cacheRows = Integer.parseInt(dsConfig.getParam("excel-exp-cache-rows", "100"));

        /* 创建对 Excel 工作簿文件的引用 */
		Workbook workbook;
		if (useTemplate) {
			String path = ResourceTypeFactory.getLocation(template);
			if (StringUtil.isNull(path)) {
				throw new Exception("无法找到模板文件：" + template + "，请确定模板的路径是否配置正确");
			}
			File templateFile = new File(path);
			// If the resolved location is not an existing file, it is tried again relative to
			// WEB-INF under the web root.
			if (!templateFile.exists() || templateFile.isDirectory()) {
				templateFile = new File(Constants.getWebRoot() + "/WEB-INF/", path);
			}
			if (!templateFile.exists() || templateFile.isDirectory()) {
				throw new Exception("文件不存在：" + path + "，请确定模板的路径是否配置正确");
			}

			// The workbook class follows the resolved path's extension, which can differ from the
			// template name used to choose the version.
			if (path.toLowerCase().endsWith(".xls")) {
				workbook = new HSSFWorkbook(new FileInputStream(templateFile));
			} else if (path.toLowerCase().endsWith(".xlsx")) {
				workbook = new SXSSFWorkbook(new XSSFWorkbook(new FileInputStream(templateFile)), cacheRows);
			} else {
				throw new Exception("目前只支持使用 xls 或者 xlsx 类型的文件作为导出模板");
			}

		} else {
			if (version.equals("03")) {
				workbook = new HSSFWorkbook();
			} else {
				workbook = new SXSSFWorkbook(cacheRows);
			}
		}

		Sheet sheet = null;
		Row row = null;
		int totalCount = 0;
		while (rs.next()) {
			// A sheet is set up lazily on the first row, so an empty result creates no sheet here;
			// that case is handled after the loop.
			if (newSheet) {
				if (!useTemplate) {
					sheet = workbook.createSheet("第 " + (++sheetIdx) + " 页");
					row = sheet.createRow(0);
					for (int i = 0; i < cols.length; i++) {
						Cell cell = row.createCell(i);
						if (names.length > i) {
							cell.setCellValue(names[i]);
						} else {
							cell.setCellValue(cols[i]);
						}
					}
				} else {
					// Templates always use the first sheet. Rows are appended after the first
					// missing row from row 1 on. If rows 1 to 3 exist, the loop stops with rowIdx
					// 5 and steps back to 4. A streaming (.xlsx) sheet does not show the template's
					// rows, so there rows go after the template's last row.
					sheet = workbook.getSheetAt(0);
					do {
						row = sheet.getRow(rowIdx++);
					} while (row != null);
					rowIdx--;
					if (workbook instanceof SXSSFWorkbook) {
						rowIdx = Math.max(rowIdx, ((SXSSFWorkbook) workbook).getXSSFWorkbook().getSheetAt(0).getLastRowNum() + 1);
					}
				}
				newSheet = false;
			}
			row = sheet.createRow(rowIdx);
			for (int i = 0; i < cols.length; i++) {
				Cell cell = row.createCell(i);
				// Unlike the CSV export, integer and decimal columns become numeric cells, while
				// dates become formatted text; a SQL null becomes an empty text cell.
				switch (colMap[i][1]) {
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					Object obj = rs.getObject(colMap[i][0]);
					if (obj != null) {
						cell.setCellValue(rs.getInt(colMap[i][0]));
					} else {
						cell.setCellValue("");
					}
					break;
				case Types.DATE:
					Date d = rs.getDate(colMap[i][0]);
					if (d != null) {
						cell.setCellValue(PageListExecutor.getDateFormat().format(d));
					} else {
						cell.setCellValue("");
					}
					break;
				case Types.FLOAT:
				case Types.DECIMAL:
				case Types.REAL:
				case Types.NUMERIC:
				case Types.DOUBLE:
					Object obj1 = rs.getObject(colMap[i][0]);
					if (obj1 != null) {
						cell.setCellValue(rs.getDouble(colMap[i][0]));
					} else {
						cell.setCellValue("");
					}
					break;
				default:
					if (colMap[i][0] == 0) {
						throw new Exception("exp-cols中的列在查询结果中不存在: " + cols[i]);
					}
					String str = rs.getString(colMap[i][0]);
					if (str == null) {
						cell.setCellValue("");
					} else {
						cell.setCellValue(rs.getString(colMap[i][0]));
					}
				}
			}

			// 2003版本最大行数：65536   2007版本：1048576
			if (useTemplate || rowIdx < maxrow - 1) {
				rowIdx++;

			} else {
				// Without a template, a sheet rolls over after row maxrow-1: with maxrow 65536,
				// data fills rows 1 to 65535 plus the header, and then the next sheet starts at
				// row 1.
				rowIdx = 1;
				newSheet = true;
			}
			totalCount++;
		}
		// 没有取得数据且没有设置模板时，仍创建一个只有表头的Sheet
		if (!useTemplate && totalCount == 0) {
			sheet = workbook.createSheet("第 " + (++sheetIdx) + " 页");
			row = sheet.createRow(0);
			for (int i = 0; i < cols.length; i++) {
				Cell cell = row.createCell(i);
				if (names.length > i) {
					cell.setCellValue(names[i]);
				} else {
					cell.setCellValue(cols[i]);
				}
			}
		}
		// The stream is flushed but not closed, so the response or the caller's stream stays open
		// after the write.
		workbook.write(out);
		out.flush();
		if (workbook instanceof SXSSFWorkbook) {
			((SXSSFWorkbook) workbook).dispose();
		}
		return null;
	}
}
