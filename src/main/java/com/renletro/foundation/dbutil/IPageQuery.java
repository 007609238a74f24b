/*
 * One paging strategy per database type; getDBMS returns the DBManager DBMS constant under which
 * PageHelper registers and selects it.
 */
package com.renletro.foundation.dbutil;

import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.Connection;

public interface IPageQuery {
	
	public int getDBMS();
	public <T> PageList<T> queryPageList(Connection con, String sql, PageInfo pageInfo, Object[] params, Class<T> clz) throws Exception;
	public <T> T queryPage(Connection con, String sql, PageInfo pageInfo, Object[] params, ResultSetHandler<T> handler) throws Exception;
	
}
