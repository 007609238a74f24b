/*
 * Reads the first column of every remaining row as a re-encoded string and returns the strings in
 * row order, leaving the result set positioned after its last row.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StringArrayHandler implements ResultSetHandler<String[]> {

    /**
     * 将结果集的第一列读取为字符串数组
     * 
     * @param rs
     * @return 如果没有记录的话返回一个长度为0的数组
     */
    @Override
    public String[] handle(ResultSet rs) throws SQLException {
        List<String> tmp = new ArrayList<String>();
        while (rs.next()) {
            tmp.add(StringUtil.changeEncoding(rs.getString(1), DBManager.getDbCharset(), DBManager.getAppCharset()));
        }
        return tmp.toArray(new String[tmp.size()]);
    }

}
