/*
 * Streams a query result set as an .xls workbook, either to the HTTP response as a download
 * attachment or to an output stream stored in the QueryContext taken from PageListExecutor. Export
 * column ids and header labels come from request parameters, with the Query configuration as
 * fallback. They are matched by name, ignoring case, to result set columns before any row is read.
 * Rows are then spread over as many sheets as needed, each starting with a header row, and the
 * whole workbook is written to the stream only after the last row.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.Constants;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Excel导出
 * 使用POI方式
 */
class POIExcelHandler implements ResultSetHandler {

	@Override
	public Object handle(ResultSet rs) throws Exception {
		// Request parameters, query configuration and both possible output targets all come from
		// this one context.
		QueryContext cxt = PageListExecutor.getContext();
		String expFileName = (String)cxt.getParams().get("fileName");
		// File name lookup order is the fileName request parameter, then exp-file from the query
		// configuration, then EXPORT_ plus today's date. The .xls suffix is added unless already
		// present in any letter case, so report.XLS stays as is.
		if(StringUtil.isNull(expFileName)) {
			expFileName = cxt.getQueryParam("exp-file");
		}
		if(StringUtil.isNull(expFileName)) {
			expFileName = "EXPORT_" + ToString.date(new Date(),"yyyyMMdd");
		}
		if(!expFileName.toLowerCase().endsWith(".xls")) {
			expFileName += ".xls";
		}
		OutputStream out = null;
		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
		if(resp!=null) {
			// reset clears any buffered output and headers already set, so the workbook bytes are
			// the only body content.
			resp.reset();
			resp.setCharacterEncoding(Constants.getEncoding());
			resp.setContentType("application/x");
			resp.setHeader("Content-disposition", "attachment; filename=" + StringUtil.toUtf8String(expFileName));
			out = resp.getOutputStream();
		}else {
			out = (OutputStream)cxt.get("_Sunrise_OutputStream");
		}
		// With neither a response nor a stream in the context, the method returns without reading
		// the result set.
		if(out == null) {
			return null;
		}
		// 获得exp-cols参数
		String expCols = (String)cxt.getParams().get("exp-cols");
		if(StringUtil.isNull(expCols)) {
			expCols = cxt.getQueryParam("exp-cols"); // 如果参数没指定，则读取Query配置中的定义
		}
		// 如果依然为null，抛异常
		if(StringUtil.isNull(expCols)) {
			throw new Exception("使用导出功能必须为Query配置exp-cols参数");
		}
		// 获得exp-names参数
		String expNames = (String)cxt.getParams().get("exp-names");
		if(StringUtil.isNull(expNames)) {
			expNames = cxt.getQueryParam("exp-names");
		}
		if(StringUtil.isNull(expNames)) {
			expNames = expCols; //默认文件头字段名为字段id
		}
		// Only column ids are trimmed; header labels are used as written, and a label list shorter
		// than the id list falls back to the id for the remaining columns.
		String[] cols = expCols.split(",");
		String[] names = expNames.split(",");
		for(int i=0; i<cols.length; i++) {
			cols[i] = cols[i].trim();
		}
		
		ResultSetMetaData rsmd = rs.getMetaData();
		// colMap[j] holds the 1-based result set index and the java.sql.Types code for export
		// column j. An id with no matching result column keeps 0 in both slots, so it reaches the
		// default branch below and fails there on the first data row. If two result columns share
		// a name, the later one wins.
		int[][] colMap = new int[cols.length][2];
		int i=0;
		int j=0;
		//记录页面设置的列名和数据库中列名在rs中的索引关系
		for(i=1; i<=rsmd.getColumnCount(); i++) {
			String rsColName = rsmd.getColumnName(i);
			for(j=0; j<cols.length; j++) {
				if(rsColName.equalsIgnoreCase(cols[j])) {
					colMap[j][0] = i;
					colMap[j][1] = rsmd.getColumnType(i);
				}
			}
		}
		int sheetIdx = 0;//第几个sheet
		int rowIdx = 1;
		boolean newSheet = true;
		int maxrow = PageListExecutor.MAX_SHEET_ROW_COUNT; //每个sheet最大行数
		try {
			// A missing or non-numeric maxrow parameter keeps the executor's default; maxrow
			// counts all rows of a sheet, header included.
			maxrow = Integer.parseInt((String)cxt.getParams().get("maxrow"));
		} catch (Exception ex) {
		}
		
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = null;
		HSSFRow row = null;
		HSSFCell cell = null;
		int totalCount = 0;
		
		while(rs.next()) {
			if(newSheet) {
				// 生成EXCEL的HEADER信息
				sheet = book.createSheet("第 " + (sheetIdx+1) + " 页");
				row = sheet.createRow(0);
				for(i=0; i<cols.length; i++) {
					cell = row.createCell(i);
					if(names.length > i) {
						cell.setCellValue(names[i]);
					}else {
						cell.setCellValue(cols[i]);
					}
				}
				sheetIdx++;
				newSheet = false;
			}
			// 生成EXCEL行记录
			row = sheet.createRow(rowIdx);
			for(i=0; i<cols.length; i++) {
				cell = row.createCell(i);
				// Integer types become numeric cells via getInt and decimal types via getDouble;
				// the getObject check turns SQL NULL into an empty string cell instead of 0.
				switch(colMap[i][1]) {
					case Types.DATE:
						Date d = rs.getDate(colMap[i][0]);
						if(d!=null) {
							cell.setCellValue(PageListExecutor.getDateFormat().format(d));
						}else {
							cell.setCellValue("");
						}
						break;
					case Types.SMALLINT:
					case Types.TINYINT:
					case Types.INTEGER:
						Object obj = rs.getObject(colMap[i][0]);
						if(obj!=null) {
							cell.setCellValue(rs.getInt(colMap[i][0]));
						}else {
							cell.setCellValue("");
						}
						break;
					case Types.NUMERIC:
					case Types.FLOAT:
					case Types.DOUBLE:
					case Types.REAL:
					case Types.DECIMAL:
						obj = rs.getObject(colMap[i][0]);
						if(obj!=null) {
							cell.setCellValue(rs.getDouble(colMap[i][0]));
						}else {
							cell.setCellValue("");
						}
						break;
					default:
						if(colMap[i][0] == 0) {
							throw new Exception("exp-cols中的列在查询结果中不存在: " + cols[i]);
						}
						String str = rs.getString(colMap[i][0]);
						if( str == null ) {
							cell.setCellValue("");
						}else {
							cell.setCellValue(rs.getString(colMap[i][0]));
						}
						break;
				}
			}
			//行索引，如果>=sheet最大行数-1,则设置newSheet标志为true
			if(rowIdx >= maxrow-1) {
				rowIdx = 1;
				newSheet = true;
			}else {
				rowIdx++;
			}
			totalCount++;
		}
		//如果查询结果为0，最少得生成一个sheet，写头信息
		if(totalCount == 0) {
			// 生成EXCEL的HEADER信息
			sheet = book.createSheet("第 " + (sheetIdx+1) + " 页");
			row = sheet.createRow(0);
			for(i=0; i<cols.length; i++) {
				cell = row.createCell(i);
				if(names.length > i) {
					cell.setCellValue(names[i]);
				}else {
					cell.setCellValue(cols[i]);
				}
			}
		}
		// The stream is flushed but not closed here.
		book.write(out);
		out.flush();
		return null;
	}
	
}
