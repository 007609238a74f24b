/*
 * Runs a query's SQL and writes the rows as a JSON envelope with a fixed success header and a body
 * array of {"label", "value"} objects, one per row. execute passes the SQL and parameters to
 * QueryRunner with an inner handler. The handler finds the l-col and v-col columns in the result
 * metadata and turns each value into text by its SQL type through convertRs, then escapes it.
 * Output goes to the response writer, or to a writer the caller placed in the context.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletResponse;

/**
 * LabelValueListExecutor
 */
public class LabelValueListExecutor implements IQueryExecutor {

    /**
     * Both formats are fields of the executor instance, and handle changes them with applyPattern.
     * A pattern set by one query therefore stays in effect for later queries on the same instance
     * that give none. With the default "#.#", 3.14159 prints as "3.1" and 2.0 prints as "2".
     */
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
    private final DecimalFormat numFmt = new DecimalFormat("#.#");

    /*
     * (non-Javadoc)
     * @see com.renletro.framework.commonquery.config.IQueryExecutor#getName()
     */
    @Override
    public String getName() {
        return "labelvalue";
    }

    /*
     * (non-Javadoc)
     * @see com.renletro.framework.commonquery.config.IQueryExecutor#execute(com.renletro.framework.commonquery.config.SqlInfo,
     * com.renletro.framework.commonquery.QueryContext)
     */
    @Override
    public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
        return QueryRunner.queryResultSet(info.getSql(), info.getParams(),
                new LabelValueListHandler(cxt));
    }

    /**
     * ResultSet处理类,渲染label-value
     */
    private class LabelValueListHandler implements ResultSetHandler {

        private QueryContext cxt = null;

        /**
         * 构造方法.
         *
         * @param cxt QueryContext
         */
        public LabelValueListHandler(QueryContext cxt) {
            this.cxt = cxt;
        }

        /*
         * (non-Javadoc)
         * @see com.renletro.foundation.dbutil.ResultSetHandler#handle(java.sql.ResultSet)
         */
        @Override
        public Object handle(ResultSet rs) throws Exception {
            cxt.getQuery();
            String vCol = cxt.getQueryParam("v-col");
            String lCol = cxt.getQueryParam("l-col");
            // Both column parameters are required, and l-col is checked first.
            if (StringUtil.isNull(lCol)) {
                throw new Exception("必需提供 l-col 参数");
            }
            if (StringUtil.isNull(vCol)) {
                throw new Exception("必需提供 v-col 参数");
            }

            String dateFmtStr = cxt.getQueryParam("date-fmt");
            String numFmtStr = cxt.getQueryParam("num-fmt");

            if (!StringUtil.isNull(dateFmtStr)) {
                dateFmt.applyPattern(dateFmtStr);
            }
            if (!StringUtil.isNull(numFmtStr)) {
                numFmt.applyPattern(numFmtStr);
            }

            Writer out = null;
            HttpServletResponse resp = (HttpServletResponse) cxt
                    .get("_Sunrise_Response");
            if (resp != null) { // resp不为空,则从标准拿响应流和一些业务参数,否则从自给的cxt中拿响应流和这些参数
                out = resp.getWriter();
            } else {
                out = (Writer) cxt.get("_Sunrise_Writer");
            }
            if (out == null) {
                return null;
            }

            ResultSetMetaData rsmd = rs.getMetaData();
            int[] colIdx = new int[2];
            // Names are matched case-insensitively and the last match wins. An index of 0 means
            // not found, since JDBC column indexes start at 1.
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                if (vCol.equalsIgnoreCase(rsmd.getColumnName(i))) {
                    colIdx[0] = i;
                }
                if (lCol.equalsIgnoreCase(rsmd.getColumnName(i))) {
                    colIdx[1] = i;
                }
            }
            if (colIdx[1] == 0) {
                throw new Exception("查询结果中不存在 l-col 指定的列");
            }
            if (colIdx[0] == 0) {
                throw new Exception("查询结果中不存在 v-col 指定的列");
            }

            //输出头部 begin
            String temp = "{\"header\":{\"code\":\"0\",\"message\":\"success\",\"isAlert\":\"false\"},";
            out.write(temp);
            temp = "\"body\":";
            out.write(temp);
            out.write("[");

            int idx = 0;

            // Column types are read once from the metadata and reused for every row.
            int lType = rsmd.getColumnType(colIdx[1]);
            int vType = rsmd.getColumnType(colIdx[0]);
            while (rs.next()) {
                // A comma goes before every object except the first, so an empty result gives
                // "body":[].
                if (idx > 0) {
                    out.write(",");
                }
                // convertRs reads by column name rather than by the resolved index.
                // StringUtil.escape is applied before the values are placed inside JSON quotes.
                String value = StringUtil.escape(convertRs(rs, vCol, vType));
                String label = StringUtil.escape(convertRs(rs, lCol, lType));

                out.write("{\"label\":\"" + label + "\",\"value\":\"" + value
                        + "\"}");
                idx++;
            }

            // The array and the envelope are closed and the writer is flushed but not closed.
            out.write("]");
            out.write("}");
            out.flush();
            return null;
        }
    }

    /**
     * 转换结果集为字符串形式.
     *
     * @param rs   ResultSet
     * @param col  String
     * @param type int
     * @return String 转换为字符串形式的数据
     * @throws Exception Exception
     */
    private String convertRs(ResultSet rs, String col, int type)
            throws Exception {
        // Integer types are read with getInt, and wasNull separates SQL NULL, shown as "", from a
        // real 0. Decimal types go through getDouble and numFmt, so 12.345 with "#.#" gives
        // "12.3". Dates use dateFmt, with NULL giving "". Other types are read as strings
        // converted from the database charset to the application charset.
        switch (type) {
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                int iv = rs.getInt(col);
                return rs.wasNull() ? "" : numFmt.format(iv);
            case java.sql.Types.NUMERIC:
            case java.sql.Types.REAL:
            case java.sql.Types.FLOAT:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.DECIMAL:
                double dv = rs.getDouble(col);
                return rs.wasNull() ? "" : numFmt.format(dv);
            case java.sql.Types.DATE:
                java.sql.Date date = rs.getDate(col);
                return date == null ? "" : dateFmt.format(date);
            default:
                return StringUtil.changeEncoding(rs.getString(col),
                        DBManager.getDbCharset(), DBManager.getAppCharset());
        }
    }
}
