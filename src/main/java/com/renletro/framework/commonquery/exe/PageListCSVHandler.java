/*
 * Streams a query result set as CSV text, either to the HTTP response as a download attachment or
 * to an output stream held in the QueryContext from PageListExecutor. The file name, exp-cols and
 * exp-names are resolved with request parameters before query configuration. Columns are matched
 * to result set columns by name, ignoring case. A header line of labels is printed first, then one
 * line per record, each built in a string and printed after a line break.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.Constants;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * CSV导出
 */
class PageListCSVHandler implements ResultSetHandler {

	@Override
	public Object handle(ResultSet rs) throws Exception {
		QueryContext cxt = PageListExecutor.getContext();
		String expFileName = (String)cxt.getParams().get("fileName");
		if(StringUtil.isNull(expFileName)) {
			expFileName = cxt.getQueryParam("exp-file");
		}
		if(StringUtil.isNull(expFileName)) {
			expFileName = "EXPORT_" + ToString.date(new Date(),"yyyyMMdd");
		}
		if(!expFileName.toLowerCase().endsWith(".csv")) {
			expFileName += ".csv";
		}
		PrintWriter out = null;
		HttpServletResponse resp = (HttpServletResponse)cxt.get("_Sunrise_Response");
		if(resp!=null) {
			
			resp.reset();
			// The csv_encoding parameter overrides the framework's default encoding for the
			// response writer.
			String encoding = (String)cxt.getParam("csv_encoding");
			if(!StringUtil.isNull(encoding)) {
				resp.setCharacterEncoding(encoding);
			}else {
				resp.setCharacterEncoding(Constants.getEncoding());
			}
			
			resp.setContentType("application/x");
			resp.setHeader("Content-disposition", "attachment; filename=" + StringUtil.toUtf8String(expFileName));
			out = resp.getWriter();
		}else {
			OutputStream os = (OutputStream)cxt.get("_Sunrise_OutputStream");
			if(os != null) {
				// A PrintWriter wrapped around the context stream uses the platform default
				// charset, so csv_encoding has no effect on this path.
				out = new PrintWriter(os);
			}
		}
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
		String[] cols = expCols.split(",");
		String[] names = expNames.split(",");
		for(int i=0; i<cols.length; i++) {
			cols[i] = cols[i].trim();
		}
		
		ResultSetMetaData rsmd = rs.getMetaData();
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
		int totalCount = 0;

		// Header labels are printed as given, without the quoting applied to data values.
		for(i=0; i<cols.length; i++) {
			if(i>0) {
				out.print(",");
			}
			if(names.length > i) {
				out.print(names[i]);
			}else {
				out.print(cols[i]);
			}
		}


		while(rs.next()) {
			String line = "";
			for(i=0; i<cols.length; i++) {
				String colValue = null;
				if(i>0) {
					line += ",";
				}
				switch(colMap[i][1]) {
				case Types.DATE:
					Date d = rs.getDate(colMap[i][0]);
					if(d!=null) {
						colValue = PageListExecutor.getDateFormat().format(d);
					}
					break;
				case Types.SMALLINT:
				case Types.TINYINT:
				case Types.INTEGER:
					Object obj = rs.getObject(colMap[i][0]);
					if(obj!=null) {
						// Integer columns use their plain string form, while decimal columns go
						// through the executor's number format on the BigDecimal value. A SQL NULL
						// leaves colValue null and so gives an empty field.
						colValue = rs.getString(colMap[i][0]);
					}
					break;
				case Types.NUMERIC:
				case Types.FLOAT:
				case Types.DOUBLE:
				case Types.REAL:
				case Types.DECIMAL:
					obj = rs.getObject(colMap[i][0]);
					if(obj!=null) {
						colValue = PageListExecutor.getNumFormat().format(rs.getBigDecimal(colMap[i][0]));
					}
					break;
				default:
					// An exp-cols id with no matching result column has type 0 and index 0, so it
					// reaches this branch and fails on the first record.
					if(colMap[i][0] == 0) {
						throw new Exception("exp-cols中的列在查询结果中不存在: " + cols[i]);
					}
					colValue = rs.getString(colMap[i][0]);
					break;
				}
				// A null value leaves the field empty. Only values containing a comma, a double quote
				// or a line break are quoted, with inner quotes doubled: a,"b becomes "a,""b".
				if(colValue!=null) {
					if(colValue.indexOf(",")!=-1 || colValue.indexOf("\"")!=-1
							|| colValue.indexOf("\n")!=-1 || colValue.indexOf("\r")!=-1) {
						colValue = colValue.replaceAll("\"", "\"\"");
						line += "\"" + colValue + "\"";
					}else {
						line += colValue;
					}
				}
			}
			totalCount++;
			// Printing the line break before each record keeps the header on the first line and
			// leaves no trailing line break after the last record.
			out.println();
			out.print(line);
		}
		// Flushed but not closed, so the writer or stream stays open after the method returns.
		out.flush();
		return null;
	}
}
