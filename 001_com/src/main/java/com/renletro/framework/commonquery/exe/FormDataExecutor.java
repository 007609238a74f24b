/*
 * Queries the configured SQL and turns every row into a map keyed by lower-cased column name.
 * CLOB, BLOB and character columns get special handling. The rows and their count are rendered
 * through a FreeMarker template: a WEB-INF file named by the parameters, a file named by the query
 * parameter, or the bundled formData resource. Output goes to the response, the context writer or
 * a returned string.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.core.Constants;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * 执行方法通过java代码组装结果集并返回一个对象，再在ftl模板中对此对象做解析处理
 *
 * 返回的样式为
 * {"rows":[ {"field1":"value1",...,"fieldn":"valuen"},...,{"field1":"value1",...,"fieldn":"valuen"}],"rowcount":2}
 *
 *
 */
public class FormDataExecutor implements IQueryExecutor {
	
	
	public FormDataExecutor() {
	}

	public String getName() {
		return "form_data";
	}

	/**
	 * The path under WEB-INF of a template that the request names; one that leaves WEB-INF is
	 * refused.
	 */
	static String templateUnderWebInf(String template) throws Exception {
		// Canonical paths resolve ".." first: "ftl/a.ftl" gives webroot/WEB-INF/ftl/a.ftl, while
		// "../web.xml" resolves outside and "." resolves to WEB-INF itself. Both of those fail the
		// prefix test, which needs the trailing separator.
		File root = new File(Constants.getWebRoot(), "WEB-INF");
		File file = new File(root, template);
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			throw new Exception("不允许使用模板文件 [" + template + "]");
		}
		return file.getPath();
	}

	public Object execute(final SqlInfo info, final QueryContext cxt)
			throws Exception {
		// A parameter-named template is checked and made a WEB-INF path; without one, the query
		// parameter "ftl" is taken as the file path.
		String template = (String) cxt.getParams().get("ftl");
		// A template that the request names must lie under WEB-INF, where the template root is.
		if (!StringUtil.isNull(template)) {
			template = templateUnderWebInf(template);
		}
		if (StringUtil.isNull(template)) {
			template = cxt.getQueryParam("ftl");
		}
		final String templateFile;
		final String templateType;
		// With neither set, the bundled classpath template is used.
		if (StringUtil.isNull(template)) {
			templateFile = "/com/renletro/framework/commonquery/formData.ftl";
			templateType = "res";
		} else {
			templateType = "file";
			templateFile = template;
		}

		return QueryRunner.queryResultSet(info.getSql(), info.getParams(),
				new ResultSetHandler() {
					public Object handle(ResultSet rs) throws Exception {
						// Each row is kept as its map's entry set, so the template iterates
						// key/value pairs.
						List<Set<Map.Entry<String, Object>>> rows = new ArrayList<Set<Map.Entry<String, Object>>>();
						ResultSetMetaData rsmd = rs.getMetaData();
						Map<String, Object> tmpRow = new HashMap<String, Object>();
						while (rs.next()) {
							tmpRow = new HashMap<String, Object>();
							// Column names are lower-cased, so "USER_ID" becomes "user_id"; a
							// later duplicate name overwrites an earlier one in the same row.
							for (int i = 1; i <= rsmd.getColumnCount(); i++) {
								String colName = rsmd.getColumnName(i)
										.toLowerCase();
								tmpRow.put(colName.toLowerCase(), rs
										.getObject(i));
								String str = null;
								switch (rsmd.getColumnType(i)) {
								case java.sql.Types.CLOB:
									// A null CLOB becomes "", otherwise the text is read line by
									// line with "\n" after each line, so "a" becomes "a\n".
									Clob clob = rs.getClob(i);
									if (clob == null) {
										tmpRow.put(colName, "");
										break;
									}
									BufferedReader reader = new BufferedReader(
											clob.getCharacterStream());
									StringBuilder sb = new StringBuilder();
									try {
										String line = reader.readLine();
										while (line != null) {
											sb.append(line + "\n");
											line = reader.readLine();
										}
									} finally {
										reader.close();
									}
									tmpRow.put(colName, sb.toString());
									break;
								case java.sql.Types.BLOB:
									// BLOB columns are replaced by a fixed not-supported message.
									tmpRow.put(colName, "BLOB 字段暂时不支持");
									break;
								// For these four type codes, the text is re-encoded from the
								// database charset to the application charset.
								case 12:
								case 1:
								case -9:
								case -15:
									str = rs.getString(i);
									str = StringUtil.changeEncoding(str,
											DBManager.getDbCharset(),
											DBManager.getAppCharset());
									tmpRow.put(colName, str);
									break;
								default:
									tmpRow.put(colName, rs.getObject(i));
								}
							}
							Set<Map.Entry<String, Object>> row = tmpRow.entrySet();
							rows.add(row);
						}
						Map<String, Object> root = new HashMap<String, Object>();
						root.put("rows", rows);
						// rowcount equals the number of rows, 0 when the query returns nothing.
						root.put("rowcount", rows.size());
						//返回一个对象由模板自己解析
						Writer out = null;
						HttpServletResponse resp = (HttpServletResponse) cxt
								.get("_Sunrise_Response");

						// Content type and encoding, defaulting to text/plain and UTF-8, are set
						// only when writing to the response.
						if (resp != null) {
							String contentType = cxt
									.getQueryParam("content-type");
							if (StringUtil.isNull(contentType)) {
								contentType = "text/plain";
							}
							String encoding = cxt.getQueryParam("encoding");
							if (StringUtil.isNull(encoding)) {
								encoding = "UTF-8";
							}

							resp.setContentType(contentType);
							resp.setCharacterEncoding(encoding);
							out = resp.getWriter();
						} else {
							out = (Writer) cxt.get("_Sunrise_Writer");
						}
						// Without a response or context writer, output is buffered and returned as
						// a string.
						if (out == null) {
							out = new StringWriter();
						}

						if ("res".equalsIgnoreCase(templateType)) {
							FreeMarkerUtil.processWithResource(templateFile,
									root, out);
						} else {
							FreeMarkerUtil.processWithFile(templateFile, root,
									out);
						}
						// Returns null when output went to the response or context writer.
						return (out instanceof StringWriter) ? ((StringWriter) out)
								.toString()
								: null;
					}

					private byte[] getBinaryData(InputStream in)
							throws Exception {
						if (in == null) {
							return null;
						}
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int tmp = -1;
						while ((tmp = in.read()) != -1) {
							bos.write(tmp);
						}
						return bos.toByteArray();

					}
				});
	}
}
