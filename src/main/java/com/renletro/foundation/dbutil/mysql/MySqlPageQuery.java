/*
 * Pages MySQL queries with two statements on the same connection: a count over the query wrapped
 * as a derived table, then the query with a LIMIT clause appended. Both methods store the count on
 * pageInfo before fetching rows, and both statements reuse the same params, since neither addition
 * adds placeholders.
 */
package com.renletro.foundation.dbutil.mysql;

import com.renletro.foundation.dbutil.IPageQuery;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.Connection;
import java.util.List;

/**
 * MySQL分页查询实现类
 */
public class MySqlPageQuery implements IPageQuery {
    /**
     * 获得数据类型
     *
     * @return
     */
    @Override
    public int getDBMS() {
        return 1;
    }

    /**
     * 查询列表
     *
     * @param con
     * @param sql
     * @param pageInfo
     * @param params
     * @param clz
     * @return
     * @throws Exception
     */
    @Override
    public <T> PageList<T> queryPageList(Connection con, String sql, PageInfo pageInfo, Object[] params, Class<T> clz)
            throws Exception {
        // 统计个数
        int totalCount =
                QueryRunner.queryResultSet(con, "select count(1) from (" + sql + ") a", params,
                        QueryRunner.LONG_RESULT_HANDLER).intValue();
        // The long count is narrowed to int before being stored; pageInfo must not be null.
        pageInfo.setTotalCount(totalCount);

        // 分页查询列表
        PageList<T> pl = new PageList<T> ();
        pl.setPageInfo (pageInfo);

        // Start index 20 and page size 10 append " limit 20,10", so sql must be a plain query that
        // accepts a trailing LIMIT.
        List<T> list = QueryRunner.queryBeanList(con, sql + " limit " + pageInfo.getStartIndex() + ","
            + pageInfo.getPageSize(), params, clz);
        pl.setList (list);
        return pl;
    }

    /**
     * 执行分页查询
     *
     * @param con
     * @param sql
     * @param pageInfo
     * @param params
     * @param handler
     * @param <T>
     * @return
     * @throws Exception
     */
    @Override
    public <T> T queryPage(Connection con, String sql, PageInfo pageInfo, Object[] params,
            ResultSetHandler<T> handler) throws Exception {
        // 统计个数
        int totalCount =
                QueryRunner.queryResultSet(con, "select count(1) from (" + sql + ") a", params,
                        QueryRunner.LONG_RESULT_HANDLER).intValue();
        pageInfo.setTotalCount(totalCount);

        // 分页查询列表
        PageList<T> pl = new PageList<T> ();
        pl.setPageInfo (pageInfo);

        // Returns whatever the handler builds from the limited rows; the PageList created above is
        // not what gets returned.
        return QueryRunner.queryResultSet(con, sql + " limit " + pageInfo.getStartIndex() + ","
            + pageInfo.getPageSize(), params, handler);
    }
}
