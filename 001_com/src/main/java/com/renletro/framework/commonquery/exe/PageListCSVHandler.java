/*
 * Streams a JDBC result set as a CSV download, either to the HTTP response in the query context or
 * to an output stream stored there. It takes the query context from PageListExecutor and reads
 * each export setting from the request parameters first, then from the query's own parameters. It
 * maps each requested export column to its result-set position and SQL type, writes one header
 * line, then writes one line per row with formatting chosen by type and CSV quoting. The result is
 * null on every path that returns.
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
 * <p>Description: 导出CSV ResultSetHandler</p>
 */
class PageListCSVHandler implements ResultSetHandler {

	@Override
	public Object handle(ResultSet rs) throws Exception {

		QueryContext cxt = PageListExecutor.getContext();

		// The file name is the request's "fileName", else the query's "exp-file", else "EXPORT_"
		// plus today's date; ".csv" is appended unless it already ends that way, ignoring case, so
		// "report" becomes "report.csv" and "R.CSV" is kept.
		String expFileName = (String) cxt.getParams().get("fileName");
		if (StringUtil.isNull(expFileName)) {
			expFileName = cxt.getQueryParam("exp-file");
		}
		if (StringUtil.isNull(expFileName)) {
			expFileName = "EXPORT_" + ToString.date(new Date(), "yyyyMMdd");
		}
		if (!expFileName.toLowerCase().endsWith(".csv")) {
			expFileName = expFileName + ".csv";
		}

		PrintWriter out = null;

		HttpServletResponse resp = (HttpServletResponse) cxt.get("_Sunrise_Response");
		if (resp != null) {
			// Reset clears any earlier headers and buffered output, and the encoding must be set
			// before getWriter() for the writer to use it.
			resp.reset();
			String encoding = (String) cxt.getParam("csv_encoding");
			if (!StringUtil.isNull(encoding)) {
				resp.setCharacterEncoding(encoding);
			} else {
				resp.setCharacterEncoding(Constants.getEncoding());
			}
			resp.setContentType("application/x");
			resp.setHeader("Content-disposition", "attachment; filename="
					+ StringUtil.toUtf8String(expFileName));
			out = resp.getWriter();
		} else {
			OutputStream os = (OutputStream) cxt.get("_Sunrise_OutputStream");
			if (os != null) {
				out = new PrintWriter(os);
			}
		}
		// With neither a response nor a stream in the context, nothing is written and exp-cols is
		// never checked.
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

		// Only the column names are trimmed, not the display names; a header position with no
		// display name falls back to the column name.
		String[] cols = expCols.split(",");
		String[] names = expNames.split(",");
		for (int i = 0; i < cols.length; i++) {
			cols[i] = cols[i].trim();
		}

		ResultSetMetaData rsmd = rs.getMetaData();
		// Each entry holds the 1-based result column and its SQL type; a requested column with no
		// match stays at {0, 0}, and if two result columns match, the later one wins.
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

		// The header is written without a line break; each data row writes its break first, so the
		// output has no trailing newline.
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				out.print(",");
			}
			if (names.length > i) {
				out.print(names[i]);
			} else {
				out.print(cols[i]);
			}
		}

		while (rs.next()) {
			String line = "";
			for (int i = 0; i < cols.length; i++) {
				String colValue = null;
				if (i > 0)
					line += ",";
				// A SQL null leaves colValue null, so the field stays empty between its commas.
				switch (colMap[i][1]) {
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					Object obj = rs.getObject(colMap[i][0]);
					if (obj != null) {
						colValue = rs.getString(colMap[i][0]);
					}
					break;
				case Types.DATE:
					Date d = rs.getDate(colMap[i][0]);
					if (d != null) {
						colValue = PageListExecutor.getDateFormat().format(d);
					}
					break;
				case Types.FLOAT:
				case Types.DECIMAL:
				case Types.REAL:
				case Types.NUMERIC:
				case Types.DOUBLE:
					Object obj1 = rs.getObject(colMap[i][0]);
					if (obj1 != null) {
						colValue = PageListExecutor.getNumFormat().format(
								(rs.getBigDecimal(colMap[i][0])));
					}
					break;
				default:
					colValue = rs.getString(colMap[i][0]);
				}
				if (colValue != null) {
					// A value containing a comma, a quote or a line break is quoted and its quotes
					// are doubled, so a,"b" becomes "a,""b""".
					if (colValue.indexOf(",") != -1 || colValue.indexOf("\"") != -1
							|| colValue.indexOf("\n") != -1 || colValue.indexOf("\r") != -1) {
						colValue = colValue.replaceAll("\"", "\"\"");
						line += "\"" + colValue + "\"";
					} else {
						line += colValue;
					}
				}
			}
			// The break comes before the row text so that it separates the row from the header or
			// the previous row.
			out.println();
			out.print(line);
		}
		out.flush();
		return null;
	}
}
