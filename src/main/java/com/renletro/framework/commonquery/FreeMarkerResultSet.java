/*
 * Wraps a JDBC ResultSet as an iterator of maps keyed by column label, so templates can read rows
 * by name. The constructor caches each column's label and SQL type from the metadata. next() then
 * converts every column of the current row by that type into one shared map. hasNext() advances
 * the cursor at most once between calls to next(), and getRows() makes the first advance before
 * returning the iterator.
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
 * 结果集转MAP，方便模板处理
 */
public class FreeMarkerResultSet {
    private String[] colNames;
    private int[] colTypes;

    /**
     * There is one instance per wrapper, and the same row map is filled again on every next(). A
     * map taken from an earlier row therefore shows the values of the current row.
     */
    class ResultSetIterator implements Iterator<Map> {
        private Map<String, Object> row = new StringHashMap<Object>(true);
        private boolean shouldNext = true;
        private boolean actNext = false;

        public boolean hasNext() {
            try {
                // Repeated hasNext calls move the cursor only once. The first calls rs.next() and
                // the finally clears shouldNext; later calls return the cached answer until next()
                // sets the flag again.
                if (shouldNext) {
                    actNext = rs.next();
                    return actNext;
                } else {
                    return actNext;
                }
            } catch (final Exception ex) {
                throw new RuntimeException(ex);

            } finally {
                shouldNext = false;
            }
        }

        /**
         * next() never moves the cursor itself, so when it is called twice without a hasNext in
         * between it reads the same row again.
         */
        public Map next() {
            try {
                String str = null;
                for (int i = 0; i < colNames.length; i++) {
                    // A SQL NULL is stored as a null value under the column name before the type
                    // switch, so no primitive getter turns it into 0.
                    if (rs.getObject(colNames[i]) == null) {
                        row.put(colNames[i], null);
                        continue;
                    }
                    switch (colTypes[i]) {
                        case Types.BLOB:
                            row.put(colNames[i], "BLOB 字段暂时不支持");
                            break;
                        case Types.CHAR:
                        case Types.NCHAR:
                        case Types.NVARCHAR:
                        case Types.VARCHAR:
                            // Character columns are converted from the database charset to the
                            // application charset and then escaped when escape is set. CLOB text
                            // is escaped but not converted.
                            str = rs.getString(colNames[i]);
                            // 字符集转换
                            str = StringUtil.changeEncoding(str, DBManager
                                    .getDbCharset(), DBManager.getAppCharset());
                            row.put(colNames[i], escape ? StringUtil
                                    .escape(str) : str);
                            break;
                        case Types.CLOB:
                            str = ClobUtil.readClob(rs.getClob(colNames[i]));
                            row.put(colNames[i], escape ? StringUtil
                                    .escape(str) : str);
                            break;
                        case Types.DATE:
                        case Types.TIMESTAMP:
                            row.put(colNames[i], rs.getTimestamp(colNames[i]));
                            break;

                        case Types.DECIMAL:
                        case Types.NUMERIC:
                            row.put(colNames[i], rs.getBigDecimal(colNames[i]));
                            break;
                        case Types.DOUBLE:
                        case Types.FLOAT:
                            row.put(colNames[i], rs.getDouble(colNames[i]));
                            break;
                        // The small integer types come back as long values; BIGINT and every other
                        // unlisted type fall through to getObject.
                        case Types.TINYINT:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                            row.put(colNames[i], rs.getLong(colNames[i]));
                            break;
                        case Types.TIME:
                            row.put(colNames[i], rs.getTime(colNames[i]));
                            break;
                        default:
                            row.put(colNames[i], rs.getObject(colNames[i]));

                    }
                }
                return row;
            } catch (final Exception ex) {
                // SQL errors surface as an unchecked RuntimeException because Iterator.next cannot
                // throw checked ones. The finally still lets the following hasNext advance.
                throw new RuntimeException(ex);

            } finally {
                shouldNext = true;
            }

        }

        /**
         * Removal does nothing and throws no error.
         */
        public void remove() {
            // 不支持删除
        }

    }

    /**
     * This is created with the object, before the constructor sets rs, and reads rs and escape
     * only once iteration starts.
     */
    private ResultSetIterator rows = new ResultSetIterator();
    private ResultSet rs = null;
    private boolean escape = true;

    public FreeMarkerResultSet(final ResultSet rs, final boolean escape)
            throws Exception {
        this.rs = rs;
        this.escape = escape;
        // Metadata is read once here, so index i of colNames and colTypes describes JDBC column
        // i+1.
        initColNames();
    }

    public FreeMarkerResultSet(final ResultSet rs) throws Exception {
        // Escaping of text columns is on by default.
        this(rs, true);
    }

    private void initColNames() throws Exception {
        final ResultSetMetaData rsmd = rs.getMetaData();
        final int colCount = rsmd.getColumnCount();
        colNames = new String[colCount];
        colTypes = new int[colCount];
        for (int i = 1; i <= colCount; i++) {
            colNames[i - 1] = rsmd.getColumnLabel(i);
        }
        for (int i = 1; i <= colCount; i++) {
            colTypes[i - 1] = rsmd.getColumnType(i);
        }
    }

    public String[] getColNames() {
        return colNames;
    }

    public Iterator<Map> getRows() {
        // This first hasNext advances to row one. If the caller has already moved rs with
        // rs.next(), a row is skipped.
        rows.hasNext();
        return rows;
    }

    /**
     * Reads the stream one byte at a time until it ends; a null stream gives null, and the stream
     * is not closed here.
     */
    private static byte[] getBinaryData(final InputStream in) throws Exception {
        if (in == null) {
            return null;
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int tmp = -1;
        while ((tmp = in.read()) != -1) {
            bos.write(tmp);
        }
        return bos.toByteArray();
    }

    public static void main(final String[] args) throws Exception {

        // Prints the escaped form of a sample string that contains a double quote.
        System.out.println(StringUtil.escape("123\"asdf"));

    }

}
