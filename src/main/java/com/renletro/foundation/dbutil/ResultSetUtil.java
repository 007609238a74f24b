/*
 * Wraps a caller-supplied ResultSet and returns values from the current row as Java objects chosen
 * by each column's SQL type. Values can be read by 1-based index, by column label, or as a whole
 * row map. The constructor indexes the labels once; the caller then moves the cursor with next
 * before reading. Text is re-encoded between DBManager's database and application charsets.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Map;

public class ResultSetUtil {

    private ResultSet rs = null;

    private ResultSetMetaData rsmd = null;

    /**
     * Maps each label to its 1-based index; with duplicate labels the later column overwrites the
     * earlier entry, so a lookup by name reaches the last one.
     */
    private Map<String, Integer> colNameMap = new StringHashMap<Integer>(true);

    /**
     * 构造函数
     *
     * @param rs
     *            ResultSet 由外部提供的结果集对象
     */
    public ResultSetUtil(ResultSet rs) throws Exception {
        this.rs = rs;
        rsmd = rs.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            colNameMap.put(rsmd.getColumnLabel(i), new Integer(i));
        }
    }

    /**
     * @see java.sql.ResultSet#next()
     */
    public boolean next() throws Exception {
        // The cursor starts before the first row, so this must return true before any getColumn or
        // getRowMap call.
        return rs.next();
    }

    /**
     * 获取当前指针处记录的数据组成的Map，其中以列名作为键
     *
     * @return Map
     * @throws Exception
     */
    public Map<String, Object> getRowMap() throws Exception {
        // Uses column labels as keys, so duplicate labels keep only the last column's value.
        Map<String, Object> row = new StringHashMap<Object>(true);
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String colName = rsmd.getColumnLabel(i);
            row.put(colName, getColumn(i));
        }
        return row;
    }

    /**
     * 根据列索引读取值
     *
     * @param colIndex
     *            int 列索引
     * @return Object 列值
     * @throws Exception
     *             出现异常
     */
    public Object getColumn(int colIndex) throws Exception {
        if (colIndex < 1 || colIndex > rsmd.getColumnCount()) {
            throw new Exception("列索引不正确 " + colIndex);
        }
        // The generic read detects SQL NULL first, so the typed getters below, which would return
        // 0 or false, are never reached for it.
        if (rs.getObject(colIndex) == null) {
            return null;
        }
        int type = rsmd.getColumnType(colIndex);
        switch (type) {
        case Types.BIGINT:
            return new Long(rs.getLong(colIndex));
        case Types.BINARY:
        case Types.LONGVARBINARY:
        // Binary columns are also read through getBlob and BlobUtil.
        case Types.BLOB:
            return BlobUtil.readBlob(rs.getBlob(colIndex));
        case Types.CHAR:
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.VARCHAR:
        case Types.NVARCHAR:
            return StringUtil.changeEncoding(rs.getString(colIndex), DBManager.getDbCharset(), DBManager.getAppCharset());
        case Types.CLOB:
            return ClobUtil.readClob(rs.getClob(colIndex));
        case Types.BOOLEAN:
            return new Boolean(rs.getBoolean(colIndex));
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return rs.getTimestamp(colIndex);
        case Types.DECIMAL:
        case Types.NUMERIC:
            // The scale picks the Java type: NUMERIC(10,2) holding 12.50 returns Double 12.5,
            // while NUMERIC(10,0) holding 42 returns Long 42.
            if (rsmd.getScale(colIndex) > 0) {
                return new Double(rs.getDouble(colIndex));
            } else {
                return new Long(rs.getLong(colIndex));
            }
        case Types.REAL:
            return new Float(rs.getFloat(colIndex));
        case Types.TINYINT:
            return new Short(rs.getShort(colIndex));
        case Types.BIT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return new Integer(rs.getInt(colIndex));
        case Types.FLOAT:
        case Types.DOUBLE:
            return new Double(rs.getDouble(colIndex));
        default:
            return rs.getObject(colIndex);
        }
    }

    /**
     * 根据列名获取列值
     *
     * @param colName
     *            String 列名称
     * @return Object 列值
     * @throws Exception
     *             出现异常
     */
    public Object getColumn(String colName) throws Exception {
        if (!colNameMap.containsKey(colName)) {
            throw new Exception("未定义列 " + colName);
        }
        return getColumn(colNameMap.get(colName).intValue());
    }
}
