/*
 * Pages Oracle query results: the caller's SQL is first counted in full to fill pageInfo's total,
 * then wrapped in a nested ROWNUM query that returns one page. queryPageList maps those rows to
 * beans in a PageList, while queryPage passes them to a caller's handler.
 */
package com.renletro.foundation.dbutil.oracle;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.IPageQuery;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.Connection;
import java.util.List;

public class OraclePageQuery implements IPageQuery {

	@Override
	public int getDBMS() {
		return 0;
	}

	/**
	 * 查询分页
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> PageList<T> queryPageList(Connection con, String sql, PageInfo pageInfo, Object[] params, Class<T> clz)
			throws Exception {
		PageList<T> pl = new PageList();

		pageInfo.setTotalCount(QueryRunner.queryCount(con, sql, params));
		pl.setPageInfo(pageInfo);

		List<T> list = QueryRunner.queryResultSet(con, getOraclePageSql(sql, pageInfo), params, new BeanListHandler<T>(
				clz));
		pl.setList(list);
		return pl;
	}

	@Override
	public <T> T queryPage(Connection con, String sql, PageInfo pageInfo, Object[] params, ResultSetHandler<T> handler)
			throws Exception {
		pageInfo.setTotalCount(QueryRunner.queryCount(con, sql, params));
		return QueryRunner.queryResultSet(con, getOraclePageSql(sql, pageInfo), params, handler);
	}

	private static String getOraclePageSql(String sql, PageInfo pageInfo) {
		// A page size of zero or less leaves the SQL unpaged, so every row is returned.
		if (pageInfo == null || pageInfo.getPageSize() <= 0)
			return sql;
		// ROWNUM is aliased as RN in an inner query so it can be filtered from below; for page 3
		// with size 10, the inner cap is ROWNUM<=30.
		return new StringBuilder("SELECT * FROM(SELECT a.*,ROWNUM AS RN FROM(").append(sql).append(") a WHERE ROWNUM<=")
				.append(pageInfo.getPageSize() * pageInfo.getPage()).append(") WHERE RN>").append(pageInfo.getStartIndex())
				.toString();

	}
}
