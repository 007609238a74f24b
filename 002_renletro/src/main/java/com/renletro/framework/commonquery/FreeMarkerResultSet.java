/*
 * Wraps a JDBC ResultSet as an iterator of maps from column label to value, for use in FreeMarker
 * templates. The constructor reads the column labels and SQL types from the metadata once. The
 * inner iterator then converts each column of the current row according to its recorded type,
 * changing the charset of character columns and optionally escaping character and CLOB text.
 * getRows moves the cursor to the first row before handing out the iterator. hasNext and next
 * cooperate through two flags so the cursor advances exactly once per row.
 */
package com.renletro.framework.commonquery;

import com.renletro.foundation.dbutil.ClobUtil;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;

/**
 * 解析返回的FreeMarker结果集，作为结果集返回给FreeMarker作为查询的标准结果。
 * 自己定义结果集是为了处理字段的特殊性。并提供了转义处理串(字符字段和CLOB字段按escape设置转义)。
 * 
 * @function 处理结果集，包括CLOB
 */
public class FreeMarkerResultSet {
    /**
     * Column labels and JDBC type codes, both indexed from 0 in metadata order; next walks the two
     * arrays in parallel.
     */
    private String[] colNames;
    private int[] colTypes;

    // 用于迭代结果集
    class ResultSetIterator implements Iterator<Map> {
        /**
         * One map is reused for every row: next refills and returns this same instance, so a map
         * kept from an earlier row shows the values of the latest call.
         */
        private Map<String, Object> row = new StringHashMap<Object>(true);
        /**
         * True when next was the last call, or nothing has been called yet, meaning the cursor
         * must move before answering; false once hasNext has already moved it.
         */
        private boolean shouldNext = true;
        /**
         * Cached result of the last rs.next(), so repeated hasNext calls return it without moving
         * the cursor.
         */
        private boolean actNext = false;

        public boolean hasNext() {
            try {
                if (shouldNext) {
                    // Example: getRows calls hasNext, which moves to row 1 and clears shouldNext;
                    // the caller's own hasNext then returns the cached true, next reads row 1 and
                    // sets shouldNext, and the following hasNext moves to row 2.
                    return actNext = rs.next();
                }
                return actNext;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                // Cleared in finally so the flag is reset even when rs.next() throws.
                shouldNext = false;
            }
        }

        /**
         * Reads the row the cursor is already on and never moves it, so two next calls without a
         * hasNext between them return the same row.
         */
        public Map next() {
            try {
                String str = null;
                for (int i = 0; i < colNames.length; i++) {
                    // SQL NULL is detected through getObject first, because getLong or getDouble
                    // would report it as 0.
                    if (rs.getObject(colNames[i]) == null) {
                        row.put(colNames[i], null);
                    } else {
                        switch (colTypes[i]) {
                            case Types.NCHAR:
                            case Types.NVARCHAR:
                            case Types.CHAR:
                            case Types.VARCHAR:
                                str = rs.getString(colNames[i]);
                                // Character columns are re-encoded from the database charset to
                                // the application charset before escaping; CLOB text below skips
                                // this step.
                                str = StringUtil.changeEncoding(str, DBManager.getDbCharset(), DBManager.getAppCharset());
                                row.put(colNames[i], escape ? StringUtil.escape(str) : str);
                                break;

                            case Types.TINYINT:
                            case Types.INTEGER:
                            case Types.SMALLINT:
                                // All small integer types are widened to Long, so templates see a
                                // single numeric type for them.
                                row.put(colNames[i], rs.getLong(colNames[i]));
                                break;

                            case Types.NUMERIC:
                            case Types.DECIMAL:
                                row.put(colNames[i], rs.getBigDecimal(colNames[i]));
                                break;

                            case Types.FLOAT:
                            case Types.DOUBLE:
                                row.put(colNames[i], rs.getDouble(colNames[i]));
                                break;

                            case Types.DATE:
                                row.put(colNames[i], rs.getDate(colNames[i]));
                                break;

                            case Types.TIMESTAMP:
                                row.put(colNames[i], rs.getTimestamp(colNames[i]));
                                break;

                            case Types.TIME:
                                row.put(colNames[i], rs.getTime(colNames[i]));
                                break;

                            case Types.BLOB:
                                // BLOB content is not read; the column carries this fixed message
                                // text instead.
                                row.put(colNames[i], "BLOB 字段暂时不支持");
                                break;
                            case Types.CLOB:
                                str = ClobUtil.readClob(rs.getClob(colNames[i]));
                                row.put(colNames[i], escape ? StringUtil.escape(str) : str);
                                break;

                            default:
                                // Any other type is passed through as the driver's own object.
                                row.put(colNames[i], rs.getObject(colNames[i]));
                        }
                    }
                }
                return row;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                // Set in finally so the next hasNext advances even if reading this row threw.
                shouldNext = true;
            }
        }

        /**
         * Does nothing; rows cannot be removed through this iterator.
         */
        public void remove() {
        }
    };

    /**
     * Created during field initialisation, before the constructor assigns rs; the iterator reads
     * rs and escape only when called, so it sees the assigned values.
     */
    private ResultSetIterator rows = new ResultSetIterator();

    private ResultSet rs = null;

    /**
     * When true, character and CLOB values pass through StringUtil.escape; the one-argument
     * constructor uses true.
     */
    private boolean escape = true;

    /**
     * 创建元素
     * 
     * @param rs
     * @throws Exception
     */
    public FreeMarkerResultSet(ResultSet rs, boolean escape) throws Exception {
        this.rs = rs;
        this.escape = escape;

        // The metadata is read once here; the iterator depends on colNames and colTypes being
        // filled before any row is read.
        initColNames();
    }

    /**
     * 创建元素
     * 
     * @param rs
     * @throws Exception
     */
    public FreeMarkerResultSet(ResultSet rs) throws Exception {
        this(rs, true);
    }

    /**
     * @throws Exception
     */
    private void initColNames() throws Exception {
        // JDBC numbers columns from 1, so column i is stored at index i - 1.
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        this.colNames = new String[colCount];
        this.colTypes = new int[colCount];

        // 首先获取列名
        for (int i = 1; i <= colCount; i++) {
            // Rows are keyed by getColumnLabel and read back by label, so two columns with the same
            // label share one entry.
            this.colNames[i - 1] = rsmd.getColumnLabel(i);
        }

        // 获取列类型
        for (int i = 1; i <= colCount; i++) {
            this.colTypes[i - 1] = rsmd.getColumnType(i);
        }
    }

    /**
     * @return Returns the colNames.
     */
    public String[] getColNames() {
        return colNames;
    }

    /**
     * @return Returns the rows.
     */
    public Iterator<Map> getRows() {
        // Moves the cursor to the first row; on an empty result this caches false, so the first
        // hasNext reports no rows. Every call returns the same iterator, and a call made after
        // next has run advances the cursor by one row.
        rows.hasNext(); // 预先移动到第一行
        return rows;
    }

    private static byte[] getBinaryData(InputStream in) throws Exception {
        // A null stream yields null rather than an empty array.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int tmp = -1;
        // Copies one byte per read call until read returns -1 at end of stream.
        while ((tmp = in.read()) != -1) {
            bos.write(tmp);
        }
        return bos.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        // Prints the escaped form of a sample string that contains a quote.
        System.out.println(StringUtil.escape("123\"asdf"));
    }
}
