/*
 * Collects the first column of every row into a primitive long array.
 */
package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LongArrayHandler implements ResultSetHandler<long[]> {

	/**
	 * 将结果集的第一列读取为long数组，SQL NULL 读为0
	 * 
	 * @param rs
	 * @return 如果没有记录的话返回一个长度为0的数组
	 */
	@Override
	public long[] handle(ResultSet rs) throws SQLException {
		// Uses a list first because the row count is not known until the cursor is exhausted.
		List<Long> tmp = new ArrayList<Long>();
		while (rs.next()) {
			tmp.add(rs.getLong(1));
		}
		long[] result = new long[tmp.size()];
		for (int i = 0; i < result.length; i++) {
			// Unboxing cannot meet null here, because getLong always stored a primitive value.
			result[i] = tmp.get(i);
		}
		return result;
	}
}
