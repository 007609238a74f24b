/*
 * Runs paged SQL Server queries by inlining the caller's parameters into the SQL text and passing
 * that text to the stored procedure Pager_SP, which returns a count row and then one page of rows.
 * Both query methods follow the same path: they validate pageInfo, use the given connection or
 * open one, create the procedure once if configuration allows, rewrite the SQL, call the procedure
 * and read its result sets in order. The static volatile INIT_STATUS flag is shared by all
 * instances, so the drop-and-create of Pager_SP is attempted at most once per loaded class.
 */
package com.renletro.foundation.dbutil.mssql;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.IPageQuery;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.ToString;
import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MSSqlServer分页查询实现类
 */
public class SqlServerPageQuery implements IPageQuery {
    private Log log = LogFactory.getLog(getClass());

    /**
     * 是否已初始化
     */
    private static volatile boolean INIT_STATUS = false;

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
        CallableStatement cs = null;
        ResultSet rs = null;
        boolean newCon = false;

        try {
            // The check comes before any connection is opened, so a missing pageInfo leaves
            // nothing to close.
            if (pageInfo == null)
                throw new Exception("没有任何分页的信息");

            /*
             * 初始化分页列表
             */
            PageList<T> pList = new PageList<T> ();
            pList.setPageInfo (pageInfo);

            // 未传入连接时创建一条新连接
            if (con == null) {
                // Only a connection opened here is flagged for closing in the finally block; a
                // caller's connection stays open.
                con = DBManager.getConnection();
                newCon = true;
            }

            // 若未初始化过则进行初始化
            if (!INIT_STATUS) {
                // This read of the volatile flag skips the lock once initialisation has run;
                // createStoreProcedure checks the flag again under the lock.
                createStoreProcedure(con);
            }

            // 将参数值拼接到sql语句中
            sql = preProcessSql(sql, params);
            log.debug("\n执行语句: [" + sql + "]");

            // 调用分页存储过程
            cs = con.prepareCall("EXEC Pager_SP ?,?,?");
            // The whole rewritten statement travels as one string, which the procedure declares as
            // NVARCHAR(4000).
            cs.setString(1, sql);
            // The procedure treats pages as 1-based: page 3 with page size 10 starts fetching at
            // row (3-1)*10+1 = 21.
            cs.setInt(2, pageInfo.getPage());
            cs.setInt(3, pageInfo.getPageSize());

            // 执行存储过程
            boolean hasRs = cs.execute();

            int totalCount = 0;
            int pageCount = 0;
            // 获得统计信息和结果
            if (hasRs) {
                // 获得第一个结果集
                rs = cs.getResultSet();

                // SQLServer版本为2005及以上时，计数在下一个结果集中
                if (DBManager.getConfig().getIntConfig("version", 2000) >= 2005
                        && cs.getMoreResults())
                    rs = cs.getResultSet();

                // Only the first row of the count result set is read; with 45 rows and page size
                // 10 the procedure reports TotalCount 45 and PageCount 5.
                if (rs.next()) {
                    totalCount = rs.getInt("TotalCount");
                    pageCount = rs.getInt("PageCount");
                }

                // 获得数据结果集
                if (cs.getMoreResults()) {
                    rs = cs.getResultSet();
                    // If no result set follows the counts, the list is left unset here and
                    // replaced by an empty one below.
                    pList.setList(new BeanListHandler<T> (clz).handle(rs));
                }
            }

            // 设置分页信息
            pageInfo.setTotalCount(totalCount);
            // Callers always get a non-null list, even when the count was read but no rows came
            // back.
            if (pList.getList() == null) {
                pList.setList(new ArrayList<T> ());
            }

            return pList;
        } catch (SQLException ex) {
            log.error("执行查询失败", ex);
            // Only SQLException is wrapped, keeping just its message; other exceptions, such as
            // the pageInfo or parameter-count errors, propagate unchanged.
            throw new Exception("查询失败，信息：" + ex.getMessage());
        } finally {

            QueryRunner.QueryParams qParam = QueryRunner.getQueryParams();
            // Closing is skipped only when QueryParams exist and turn automatic closing off.
            if (qParam == null || qParam.isAutoCloseRS())
                QueryRunner.close (rs);

            if (qParam == null || qParam.isAutoCloseStmt())
                QueryRunner.close (cs);

            // Closes the connection only if this method opened it.
            if (newCon)
                QueryRunner.close (con);
        }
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
        CallableStatement cs = null;
        ResultSet rs = null;
        boolean newCon = false;

        try {
            if (pageInfo == null)
                throw new Exception("没有任何分页的信息");

            // 未传入连接时创建一条新连接
            if (con == null) {
                con = DBManager.getConnection();
                newCon = true;
            }

            // 若未初始化过则进行初始化
            if (!INIT_STATUS) {
                createStoreProcedure(con);
            }

            // 将参数值拼接到sql语句中
            sql = preProcessSql(sql, params);
            log.debug("\n执行语句: [" + sql + "]");

            // 调用分页存储过程
            cs = con.prepareCall("EXEC Pager_SP ?,?,?");
            cs.setString(1, sql);
            cs.setInt(2, pageInfo.getPage());
            cs.setInt(3, pageInfo.getPageSize());

            // 执行存储过程
            boolean hasRs = cs.execute();

            // Unlike queryPageList, this method returns null when the call yields no result set or
            // no data after the counts.
            int totalCount = 0;
            int pageCount = 0;
            // 获得统计信息和结果
            if (!hasRs)
                return null;

            // 获得第一个结果集
            rs = cs.getResultSet();

            // SQLServer版本为2005及以上时，计数在下一个结果集中
            if (DBManager.getConfig().getIntConfig("version", 2000) >= 2005 && cs.getMoreResults())
                rs = cs.getResultSet();

            // totalCount is stored on pageInfo before the data result set is checked, so it is
            // updated even when null is returned for missing rows.
            if (rs.next()) {
                totalCount = rs.getInt("TotalCount");
                pageCount = rs.getInt("PageCount");
            }

            // 设置分页信息
            pageInfo.setTotalCount(totalCount);

            // 获得数据结果集
            if (!cs.getMoreResults())
                return null;

            // The handler receives the data result set and decides what the caller gets back.
            rs = cs.getResultSet();
            return handler.handle(rs);

        } catch (SQLException ex) {
            log.error("执行查询失败", ex);
            throw new Exception("查询失败，信息：" + ex.getMessage());
        } finally {

            // Applies the same closing rules as queryPageList.
            QueryRunner.QueryParams qParam = QueryRunner.getQueryParams();
            if (qParam == null || qParam.isAutoCloseRS())
                QueryRunner.close (rs);

            if (qParam == null || qParam.isAutoCloseStmt())
                QueryRunner.close (cs);

            if (newCon)
                QueryRunner.close (con);
        }
    }

    /**
     * 用参数值替换SQL语句中的“?”占位符
     *
     * @param sql
     * @param params
     * @return
     */
    private String preProcessSql(String sql, Object... params) throws Exception {
        // Rebuilds the SQL piece by piece: "a = ? AND b = ?" with {null, "x'y"} becomes "a  IS
        // NULL AND b = 'x''y'".
        String newSql = "";
        // Every '?' character counts as a placeholder, including one inside a quoted literal.
        int index = sql.indexOf("?");
        int lastIndex = 0;
        int paramIndex = 0;

        while (index != -1) {
            paramIndex++;

            // Too few parameters fails with the 1-based position of the first unfilled '?'; extra
            // parameters are ignored.
            if (paramIndex > params.length)
                throw new Exception("第 [" + paramIndex + "] 个参数没有设置值");

            newSql += sql.substring(lastIndex, index);

            // 根据参数类型拼装新的sql
            Object param = params[paramIndex - 1];
            // tmpIdx marks the last '=' in the rebuilt text, so a null after a bare '=' can cut it
            // off: "a = " becomes "a " plus " IS NULL".
            int tmpIdx = newSql.lastIndexOf("=");
            String tail = newSql.trim();

            // The "!=", "<=" and ">=" cases fall through, so "a != ?" with null becomes "a !=
            // NULL".
            if (param == null && tail.endsWith("=") && !tail.endsWith("!=")
                    && !tail.endsWith("<=") && !tail.endsWith(">=")) {
                newSql = newSql.substring(0, tmpIdx) + " IS NULL";
            } else {
                newSql += paramToSql(param);
            }

            lastIndex = index + 1;
            index = sql.indexOf("?", index + 1);
        }

        newSql += sql.substring(lastIndex);
        return newSql;
    }

    /**
     * Null becomes NULL, numbers are written unquoted through ToString.number, and strings, dates
     * and every other type become quoted literals.
     */
    private String paramToSql(Object param) {
        if (param == null)
            return "NULL";

        // 字符串中的单引号需转义为两个单引号
        if (param instanceof String)
            return quoteLiteral((String) param);
        if (param instanceof Number)
            return ToString.number((Number) param);
        if (param instanceof Date)
            return quoteLiteral(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format((Date) param));

        // 其他类型按字符串常量处理
        return quoteLiteral(String.valueOf(param));
    }

    /**
     * Doubling each single quote keeps the value inside one literal: x'y becomes 'x''y'.
     */
    private String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * 获得数据类型
     *
     * @return
     */
    @Override
    public int getDBMS() {
        // Fixed code for this implementation; MySqlPageQuery returns 1.
        return 2;
    }

    /**
     * 创建分页存储过程
     *
     * @param con 数据库连接
     */
    private void createStoreProcedure(Connection con) {
        // The class lock keeps concurrent first queries from creating the procedure twice.
        synchronized (SqlServerPageQuery.class) {
        // With param.auto_pagesp false (the default), the method returns without setting the flag,
        // so every query reads the setting again.
        if (INIT_STATUS || !DBManager.getConfig().getBoolConfig("param.auto_pagesp", false))
            return;

        try {
            // Drops any existing Pager_SP first so the CREATE below does not collide with it.
            String sql = "IF EXISTS (SELECT 1\n" //
                + "            FROM  sysobjects\n" //
                + "           WHERE  id = object_id('Pager_SP')\n" //
                + "            AND   type = 'P')\n" //
                + "   DROP PROCEDURE Pager_SP";
            QueryRunner.update (con, sql);

            // The procedure opens a cursor over the passed SQL, selects PageCount and TotalCount,
            // converts the page number to a start row and fetches page-size rows from it.
            sql = "CREATE PROCEDURE Pager_SP\n"//
                + " @sqlstr NVARCHAR(4000), --查询字符串\n" //
                + " @currentpage int, --第N页 \n" //
                + "@pagesize int --每页行数\n" //
                + " AS\n" //
                + " SET NOCOUNT on\n" //
                + " DECLARE @P1 int, --P1是游标的id\n" //
                + " @rowcount int\n" //
                + " EXEC sp_cursoropen @P1 output,@sqlstr,@scrollopt=1,@ccopt=1,@rowcount=@rowcount output\n" //
                + " SELECT ceiling(1.0*@rowcount/@pagesize) AS [PageCount],@rowcount AS [TotalCount]--,@currentpage AS [CurrentPage]\n"
                + " SET @currentpage=(@currentpage-1)*@pagesize+1\n"
                + " EXEC sp_cursorfetch @P1,16,@currentpage,@pagesize \n" //
                + " EXEC sp_cursorclose @P1\n" //
                + " SET nocount OFF";
            QueryRunner.update (con, sql);

        } catch (Exception ex) {
            // A failed drop or create only logs a warning; finally still sets the flag, so
            // creation is not retried.
            log.warn("创建分页存储过程失败，可能该存储过程已经创建");
        } finally {
            INIT_STATUS = true;
        }
        }
    }
}
