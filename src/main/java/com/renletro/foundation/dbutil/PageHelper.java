/*
 * Runs paged queries with the IPageQuery registered for the database type of the calling thread's
 * current DBManager profile. When no strategy is registered for that type, it falls back to a
 * default that pages in memory. The static block registers the four built-in strategies, and
 * registerPageQuery replaces any earlier one with the same getDBMS value. The default runs the
 * whole query and turns only the rows of the requested page into beans.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.dbutil.db2.DB2PageQuery;
import com.renletro.foundation.dbutil.mssql.SqlServerPageQuery;
import com.renletro.foundation.dbutil.mysql.MySqlPageQuery;
import com.renletro.foundation.dbutil.oracle.OraclePageQuery;
import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageHelper {

	/**
	 * Builds beans only for rows whose zero-based index lies in [startIndex, pageSize * page), but
	 * still reads every row of the result.
	 */
	private static class PageBeanListHandler<T> implements ResultSetHandler<List<T>> {

		private Class<T> beanClass = null;

		private PageInfo pageInfo = null;

		PageBeanListHandler(Class<T> clz, PageInfo pageInfo) {
			this.beanClass = clz;
			this.pageInfo = pageInfo;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renletro.foundation.dbutil.ResultSetHandler#handle(java.sql.ResultSet)
		 */
		public List<T> handle(ResultSet rs) throws SQLException {
			if (rs == null) {
				return null;
			}
			
			int startIndex = pageInfo.getStartIndex();
			// E.g. pageSize 10 and page 3 give endIndex 30, so with startIndex 20 rows 20 to 29
			// become beans.
			int endIndex = pageInfo.getPageSize() * pageInfo.getPage();
			// Asks the driver to fetch rows one at a time as they are scanned.
			rs.setFetchSize(1);
			
			List<T> beans = new ArrayList<T>();
			try {
				ResultSetMetaData meta = rs.getMetaData();
				ResultSetBeanConverter<T> converter = new ResultSetBeanConverter<T>(meta, beanClass);
				
				// A negative start index is clamped to 0.
				if(startIndex < 0)
					startIndex = 0;
				
				int index = 0;
				while (rs.next()) {
					if(index >= startIndex && index < endIndex){
						T obj = beanClass.newInstance();
						converter.convert(rs, obj);
						beans.add(obj);
					}
					index++;
				}
				
			} catch (SQLException sex) {
				throw sex;
			} catch (Exception ex) {
				// Bean instantiation or property conversion errors surface as SQLException with
				// the original cause; SQL errors pass through unchanged.
				throw new SQLException("设置Bean的属性失败", ex);
			}
			
			
			return beans;
		}

	}

	private static Map<Integer, IPageQuery> PAGE_QUERY_MAP = new HashMap<Integer, IPageQuery>();
	private static IPageQuery DEFAULT_PAGE_QUERY = new DefaultPageQuery();

	static {
		registerPageQuery(new SqlServerPageQuery());
		registerPageQuery(new OraclePageQuery());
		registerPageQuery(new MySqlPageQuery());
		registerPageQuery(new DB2PageQuery());
	}

	public static <T> PageList<T> queryPageList(Connection con, String sql, PageInfo pageInfo, Object[] params, Class<T> clz) throws Exception{
		// The DBMS comes from the thread's profile settings, not from the connection passed in, so
		// both must refer to the same database type.
		IPageQuery pq = PAGE_QUERY_MAP.get(new Integer(DBManager.getDBMS()));
		if (pq != null)
			return pq.queryPageList(con, sql, pageInfo, params, clz);
		else
			return DEFAULT_PAGE_QUERY.queryPageList(con, sql, pageInfo, params, clz);			
	}
	
	public static <T> T queryPage(Connection con, String sql, PageInfo pageInfo, Object[] params, ResultSetHandler<T> handler) throws Exception{
		IPageQuery pq = PAGE_QUERY_MAP.get(new Integer(DBManager.getDBMS()));
		if (pq != null)
			return pq.queryPage(con, sql, pageInfo, params, handler);
		else
			return DEFAULT_PAGE_QUERY.queryPage(con, sql, pageInfo, params, handler);	
	}

	/**
	 * Null is ignored; a strategy with the same getDBMS replaces the one already registered.
	 */
	public static void registerPageQuery(IPageQuery pq) {
		if (pq == null)
			return;
		PAGE_QUERY_MAP.put(new Integer(pq.getDBMS()), pq);
	}

	private static class DefaultPageQuery implements IPageQuery {

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renletro.foundation.dbutil.IPageQuery#getDBMS()
		 */
		public int getDBMS() {
			// -1 matches no DBMS constant; this strategy is only the fallback and is never
			// registered.
			return -1;		// set -1 as default
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renletro.foundation.dbutil.IPageQuery#queryPageList(java.sql.Connection, java.lang.String, com.renletro.utils.PageInfo, java.lang.Object[], java.lang.Class)
		 */
		public <T> PageList<T> queryPageList(Connection con, String sql, PageInfo pageInfo, Object[] params, Class<T> clz) throws Exception {
			PageList<T> pl = new PageList<T>();
			pl.setPageInfo(pageInfo);
			// The list holds just the requested page; pageInfo is stored as given.
			pl.setList(QueryRunner.queryResultSet(con, sql, params, new PageBeanListHandler<T>(clz, pageInfo)));
			return pl;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renletro.foundation.dbutil.IPageQuery#queryPage(java.sql.Connection, java.lang.String, com.renletro.utils.PageInfo, java.lang.Object[], com.renletro.foundation.dbutil.ResultSetHandler)
		 */
		public <T> T queryPage(Connection con, String sql, PageInfo pageInfo, Object[] params, ResultSetHandler<T> handler) throws Exception {
			// pageInfo is not used, so the handler receives the whole result set.
			return QueryRunner.queryResultSet(con, sql, params, handler);
		}

	}

}
