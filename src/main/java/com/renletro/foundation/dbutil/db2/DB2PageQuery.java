/*
 * Runs paged DB2 queries in two steps. It first counts the rows of the unpaged SQL and stores that
 * count in pageInfo. It then wraps the SQL in a ROWNUMBER() OVER() subquery that keeps only the
 * rows of the requested page. queryPageList maps those rows to clz beans and returns them with the
 * page info, while queryPage passes them to a handler supplied by the caller.
 */
package com.renletro.foundation.dbutil.db2;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.IPageQuery;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.Connection;
import java.util.List;

/**
 * DB2分页查询器
 *
 */
public class DB2PageQuery implements IPageQuery {
	@Override
	public int getDBMS() {
		return 4;
	}

	/**
	 * 分页查询
	 * 
	 * @param con
	 *            连接
	 * @param sql
	 *            SQL语句
	 * @param pageInfo
	 *            分页信息
	 * @param params
	 *            查询参数
	 * @param clz
	 *            对象类型
	 * @return 返回数据结果
	 * @throws Exception
	 */
	@Override
	public <T> PageList<T> queryPageList(Connection con, String sql, PageInfo pageInfo, Object[] params, Class<T> clz)
			throws Exception {
		PageList<T> pl = new PageList<T>();
		// The count runs on the original SQL, and pageInfo must be non-null here even though
		// getDB2PageSql accepts null.
		pageInfo.setTotalCount(QueryRunner.queryCount(con, sql, params));
		pl.setPageInfo(pageInfo);
		List<T> list = QueryRunner.queryResultSet(con, getDB2PageSql(sql, pageInfo), params, new BeanListHandler<T>(clz));
		pl.setList(list);

		return pl;
	}

	@Override
	public <T> T queryPage(Connection con, String sql, PageInfo pageInfo, Object[] params, ResultSetHandler<T> handler)
			throws Exception {
		int count = QueryRunner.queryCount(con, sql, params);
		pageInfo.setTotalCount(count);
		return QueryRunner.queryResultSet(con, getDB2PageSql(sql, pageInfo), params, handler);
	}

	/**
	 * 获得分页查询SQL
	 * 
	 * @param sql
	 * @param pageInfo
	 * @return
	 */
	private static String getDB2PageSql(String sql, PageInfo pageInfo) {
		// With no pageInfo, or a page size of zero or less, the SQL runs unpaged and returns every
		// row.
		if (pageInfo == null || pageInfo.getPageSize()<=0) {
			return sql;
		}
		// For example, page 3 with size 10 keeps rows with RN up to 3 * 10 = 30, and the lower
		// bound comes from getStartIndex().
		return new StringBuilder("SELECT * FROM (SELECT b.*, ROWNUMBER() OVER() AS RN FROM (").append(sql)
				.append(") AS b) AS a WHERE a.RN > ").append(pageInfo.getStartIndex()).append(" AND RN <= ")
				.append(pageInfo.getPageSize() * pageInfo.getPage()).toString();
	}
}
