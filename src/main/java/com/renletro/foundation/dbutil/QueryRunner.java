/*
 * Runs SQL queries, updates and stored-procedure calls with positional parameters, and turns each
 * result set into a value through a ResultSetHandler. When the caller passes a null Connection,
 * each operation borrows one from DBManager and closes only that borrowed connection in its
 * finally block; a connection the caller supplies is left open. fillStatement binds the parameters
 * and records the statement in a per-thread slot that cancel() reads, and every operation clears
 * that slot when it ends. A per-thread QueryParams decides whether the result set and statement
 * are closed after use. Paged queries first pass through processOrderClause, which checks the
 * requested order and splices it into the SQL, and are then handed to PageHelper.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.dbutil.oracle.OracleHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class QueryRunner {
    private static DataSource datasource = null;

    private static Log log = LogFactory.getLog(QueryRunner.class);

    /* 公共结果集处理器 **/
    public static final ResultSetHandler<Long> LONG_RESULT_HANDLER = new LongHandler();
    public static final ResultSetHandler<String> STRING_RESULT_HANDLER = new StringHandler();
    public static final ResultSetHandler<String[]> STRING_ARRAY_RESULT_HANDLER = new StringArrayHandler();
    public static final ResultSetHandler<Double> DOUBLE_RESULT_HANDLER = new DoubleHandler();
    public static final ResultSetHandler<long[]> LONG_ARRAY_RESULT_HANDLER = new LongArrayHandler();
    public static final ResultSetHandler<Date> DATE_RESULT_HANDLER = new DateHandler();

    /**
     * Settings for the current thread, read once at the start of queryResultSet, update and call.
     * Null means the statement is closed but the result set is not closed explicitly.
     */
    private static final ThreadLocal<QueryParams> threadParam = new ThreadLocal<QueryParams>();
    /**
     * Statement most recently bound by fillStatement on this thread, read by cancel(). Every
     * operation resets it to null in finally, so a finished statement is never cancelled.
     */
    private static final ThreadLocal<Statement> threadStatement = new ThreadLocal<Statement>();

    /**
     * One identifier: a letter or underscore, then letters, digits, _, $ or #, with optional
     * dotted parts such as t.user_name.
     */
    private static final String ORDER_IDENTIFIER = "[\\p{L}_][\\p{L}\\p{N}_$#]*(\\.[\\p{L}_][\\p{L}\\p{N}_$#]*)*";
    /**
     * Accepts only a comma-separated list of identifiers. For example, "t.name, id" matches, while
     * "id desc", "1" or "name;" fail, because whitespace is allowed only around commas.
     */
    private static final Pattern ORDER_FIELD_PATTERN = Pattern.compile(ORDER_IDENTIFIER + "(\\s*,\\s*"
            + ORDER_IDENTIFIER + ")*");

    /**
     * Both flags default to true, so a fresh instance behaves like having no settings at all,
     * except that the result set is also closed explicitly.
     */
    public static class QueryParams {
        private boolean autoCloseRS = true;
        private boolean autoCloseStmt = true;

        public boolean isAutoCloseRS() {
            return autoCloseRS;
        }

        public void setAutoCloseRS(boolean autoCloseRS) {
            this.autoCloseRS = autoCloseRS;
        }

        public boolean isAutoCloseStmt() {
            return autoCloseStmt;
        }

        public void setAutoCloseStmt(boolean autoCloseStmt) {
            this.autoCloseStmt = autoCloseStmt;
        }

    }

    /**
     * The value stays bound to the thread and affects every later operation on it until it is
     * replaced or set to null.
     */
    public static void setQueryParams(QueryParams param) {
        threadParam.set(param);
    }

    public static QueryParams getQueryParams() {
        return threadParam.get();
    }

    /**
     * 查询记录数
     * @param sql
     * @return
     * @throws DBException
     */
    public static int queryCount(String sql) throws DBException {
        return queryCount(sql, null);
    }

    /**
     * 查询记录数
     * @param sql
     * @param params
     * @return
     * @throws DBException
     */
    public static int queryCount(String sql, Object[] params) throws DBException {
        return queryCount((Connection) null, sql, params);
    }

    /**
     * 查询记录数
     * @param con
     * @param sql
     * @param params
     * @return
     * @throws DBException
     */
    public static int queryCount(Connection con, String sql, Object[] params) throws DBException {
        // Wraps the query as a subquery. For example, "select id from t" becomes "SELECT COUNT(*)
        // AS CNT FROM (select id from t)". The Long from LONG_RESULT_HANDLER is narrowed with
        // intValue, which truncates counts above the int range.
        return queryResultSet(con, new StringBuilder("SELECT COUNT(*) AS CNT FROM (").append(sql).append(")")
                .toString(), params, LONG_RESULT_HANDLER).intValue();
    }

    /**
     * 根据指定的Bean Class返回一个 Bean
     * @param <T>
     * @param sql 查询语句
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> T queryBean(String sql, Object[] params, Class<T> clz) throws DBException {
        return queryBean(null, sql, params, clz);
    }

    /**
     * 根据指定的Bean Class返回一个 Bean
     * @param <T>
     * @param con Connection
     * @param sql 查询语句
     * @param params
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> T queryBean(Connection con, String sql, Object[] params, Class<T> clz) throws DBException {
        BeanHandler<T> handler = new BeanHandler<T>(clz);
        return queryResultSet(con, sql, params, handler);
    }

    /**
     * 根据自定义的Bean返回一个 Bean
     * @param <T>
     * @param sql 查询语句
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> T queryBean(String sql, Class<T> clz) throws DBException {
        return queryBean((Connection) null, sql, clz);
    }

    /**
     * 根据自定义的Bean返回一个 Bean
     * @param <T>
     * @param con Connection
     * @param sql 查询语句
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> T queryBean(Connection con, String sql, Class<T> clz) throws DBException {
        return queryBean(con, sql, (Object[]) null, clz);
    }

    /**
     * 根据自定义的Bean返回一个 Bean列表
     * @param <T>
     * @param sql 查询语句
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> List<T> queryBeanList(String sql, Object[] params, Class<T> clz) throws DBException {
        return queryBeanList((Connection) null, sql, params, clz);
    }

    /**
     * 根据自定义的Bean返回一个 Bean列表
     * @param <T>
     * @param sql 查询语句
     * @param params
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> List<T> queryBeanList(Connection con, String sql, Object[] params, Class<T> clz)
            throws DBException {
        BeanListHandler<T> handler = new BeanListHandler<T>(clz);
        return queryResultSet(con, sql, params, handler);
    }

    /**
     * 根据自定义的Bean返回一个 Bean列表
     * @param <T>
     * @param sql 查询语句
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> List<T> queryBeanList(String sql, Class<T> clz) throws DBException {
        return queryBeanList(sql, (Object[]) null, clz);
    }

    /**
     * 根据自定义的Bean返回一个 Bean列表
     * @param <T>
     * @param con Connection
     * @param sql 查询语句
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> List<T> queryBeanList(Connection con, String sql, Class<T> clz) throws DBException {
        return queryBeanList(con, sql, (Object[]) null, clz);
    }

    /**
     * 根据结果集处理器返回SQL执行结果
     * @param <T>
     * @param sql
     * @return
     * @throws DBException
     */
    public static <T> T queryResultSet(String sql, ResultSetHandler<T> handler) throws DBException {
        return queryResultSet(sql, (Object[]) null, handler);
    }

    /**
     * 根据结果集处理器返回SQL执行结果
     * @param <T>
     * @param con
     * @param sql
     * @return
     * @throws DBException
     */
    public static <T> T queryResultSet(Connection con, String sql, ResultSetHandler<T> handler) throws DBException {
        return queryResultSet(con, sql, (Object[]) null, handler);
    }

    /**
     * 根据结果集处理器返回SQL执行结果
     * @param <T>
     * @param sql
     * @param params
     * @return
     * @throws DBException
     */
    public static <T> T queryResultSet(String sql, Object[] params, ResultSetHandler<T> handler) throws DBException {
        return queryResultSet((Connection) null, sql, params, handler);
    }

    /**
     * 根据结果集处理器返回SQL执行结果
     * @param <T>
     * @param con 
     * @param sql
     * @param params
     * @param handler
     * @return
     * @throws DBException
     */
    public static <T> T queryResultSet(Connection con, String sql, Object[] params, ResultSetHandler<T> handler)
            throws DBException {
        // Marks that this method borrowed con and so must close it.
        boolean newConnection = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        QueryParams qParam = threadParam.get();
        try {
            // Unlike update and call, the SQL text is not re-encoded here; only String parameters
            // are converted, inside fillStatement.
            log.debug(new StringBuilder("语句:\n[").append(sql).append("]\n参数:\n")
					.append(ToString.array(params)).toString());
            if (con == null) {
                con = DBManager.getConnection();
                newConnection = true;
            }
            stmt = con.prepareStatement(sql);
            fillStatement(stmt, params);
            rs = stmt.executeQuery();
            // The handler must read everything it needs before finally closes the result set. With
            // a null handler the query still runs and null is returned.
            return (handler == null ? null : handler.handle(rs));
        } catch (DBException de) {
            DBManager.exceptionThrew(de);
            throw de.setSql(sql).setParams(params);
        } catch (Exception ex) {
            DBManager.exceptionThrew(ex);
            log.error("执行查询失败", ex);
            throw new DBException(new StringBuilder("查询失败，信息：").append(ex.getMessage()).toString(), ex).setSql(sql)
                    .setParams(params);
        } finally {
            threadStatement.set(null);
            // The result set is closed explicitly only when QueryParams exists and asks for it.
            // Otherwise it is left to close with its statement, as JDBC closes a statement's open
            // result set.
            if (qParam != null && qParam.isAutoCloseRS()) {
                close(rs);
            }
            // Setting autoCloseStmt to false leaves the statement, and with it the result set,
            // open for the caller to close, for example through closeAll.
            if ((qParam == null || qParam.isAutoCloseStmt())) {
                close(stmt);
            }
            // Only a connection obtained in this call is closed.
            if (newConnection) {
                close(con);
            }
        }
    }

    /**
     * 返回分页结果集
     * @param <T>
     * @param sql
     * @param pageInfo
     * @param beanClass
     * @return
     * @throws DBException
     */
    public static <T> PageList<T> queryPageList(String sql, PageInfo pageInfo, Class<T> beanClass) throws DBException {
        return queryPageList(sql, pageInfo, null, beanClass);
    }

    /**
     * 返回分页结果集
     * @param <T>
     * @param sql
     * @param pageInfo
     * @param params
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> PageList<T> queryPageList(String sql, PageInfo pageInfo, Object[] params, Class<T> clz)
            throws DBException {
        return queryPageList(null, sql, pageInfo, params, clz);
    }

    /**
     * 返回分页结果集
     * @param <T>
     * @param con
     * @param sql
     * @param pageInfo
     * @param params
     * @param clz
     * @return
     * @throws DBException
     */
    public static <T> PageList<T> queryPageList(Connection con, String sql, PageInfo pageInfo, Object[] params,
			Class<T> clz) throws DBException {
    	// A null pageInfo is replaced by a default PageInfo, so PageHelper always receives one.
    	if (pageInfo == null) pageInfo = new PageInfo();
        boolean newConnection = false;
        try {
            if (con == null) {
                con = DBManager.getConnection();
                newConnection = true;
            }
            // An invalid order field or type from processOrderClause is an
            // IllegalArgumentException, so it lands in the generic catch below and is wrapped in a
            // DBException.
            return PageHelper.queryPageList(con, processOrderClause(sql, pageInfo), pageInfo, params, clz);
        } catch (DBException de) {
            DBManager.exceptionThrew(de);
            throw de.setSql(sql).setParams(params);
        } catch (Exception ex) {
            DBManager.exceptionThrew(ex);
            throw new DBException(ex).setSql(sql).setParams(params);
        } finally {
            threadStatement.set(null);
            if (newConnection) close(con);
        }
    }

    /**
     * 当pageInfo中有order信息时处理order clause
     */
    public static String processOrderClause(String sql, PageInfo pageInfo) {
        // A null pageInfo or a blank order field returns the SQL unchanged.
        if (pageInfo == null) return sql;

        String orderField = pageInfo.getOrderField();
        String orderType = pageInfo.getOrderType();

        if (orderField == null || orderField.trim().length() == 0) return sql;

        // A blank order type defaults to ascending.
        if (orderType == null || orderType.trim().length() == 0) orderType = "ASC";

        orderField = orderField.trim();
        orderType = orderType.trim();
        // The field is spliced into the SQL text rather than bound as a parameter, so it must
        // match ORDER_FIELD_PATTERN first.
        if (!ORDER_FIELD_PATTERN.matcher(orderField).matches()) {
            throw new IllegalArgumentException("无效的排序字段：" + orderField);
        }
        // Only ASC or DESC in any letter case is accepted, and it is normalised to upper case.
        if ("ASC".equalsIgnoreCase(orderType)) {
            orderType = "ASC";
        } else if ("DESC".equalsIgnoreCase(orderType)) {
            orderType = "DESC";
        } else {
            throw new IllegalArgumentException("无效的排序方式：" + orderType);
        }

        // 1.已经有order by 子句 则在order by 后面直接追加orderField orderType
        // 2.没有order by 子句 则将order by 子句 追加到sql后面
        int index = sql.toLowerCase().lastIndexOf("order by");
        // Only the last "order by" written with a single space is found. For example, "select *
        // from ass order by a desc" with field abc and type asc becomes "select * from ass order
        // by abc ASC, a desc", so the new key takes priority. Without a match, " ORDER BY abc ASC"
        // is appended.
        if (index != -1)
            sql = new StringBuilder(sql.substring(0, index + "order by".length())).append(" ").append(orderField)
                    .append(" ").append(orderType).append(",").append(sql.substring(index + "order by".length()))
                    .toString();
        else
            sql = new StringBuilder(sql).append(" ORDER BY ").append(orderField).append(" ").append(orderType)
                    .toString();
        return sql;
    }

    /**
     * 取消当前线程被刚才被执行的语句
     * @throws Exception
     */
    public static void cancel() throws Exception {
        // Only a statement recorded by fillStatement on this same thread, and not yet cleared, can
        // be cancelled here.
        Statement currentStatement = threadStatement.get();
        if (currentStatement != null) {
            currentStatement.cancel();
            log.debug("当前数据库操作已经取消");
        } else {
            log.debug("当前线程不存在STATEMENT");
        }
    }

    /**
     * 执行无返回结果的SQL语句
     * @param sql
     * @return
     * @throws DBException
     */
    public static int update(String sql) throws DBException {
        return update((Connection) null, sql);
    }

    /**
     * 执行无返回结果的SQL语句
     * @param sql
     * @param params
     * @return
     * @throws DBException
     */
    public static int update(String sql, Object... params) throws DBException {
        return update((Connection) null, sql, params);
    }

    /**
     * 执行无返回结果的SQL语句
     * @param con
     * @param sql
     * @param params
     * @return 受影响的行数
     * @throws DBException
     */
    public static int update(Connection con, String sql, Object... params) throws DBException {
        boolean newConnection = false;
        PreparedStatement stmt = null;
        QueryParams qParam = threadParam.get();
        try {
            if (con == null) {
                con = DBManager.getConnection();
                newConnection = true;
            }
            // The SQL is converted from the application charset to the database charset before it
            // is logged and prepared, so the log shows the converted text.
            sql = StringUtil.changeEncoding(sql, DBManager.getAppCharset(), DBManager.getDbCharset());
            log.debug(new StringBuilder("语句:\n[").append(sql).append("]\n参数:\n")
					.append(ToString.array(params)).toString());
            stmt = con.prepareStatement(sql);
            // A null params array skips binding, which is how update(sql) and update(con, sql) run
            // statements with no placeholders.
            if (params != null) fillStatement(stmt, params);
            // Returns the affected row count reported by the driver.
            return stmt.executeUpdate();
        } catch (Exception ex) {
            DBManager.exceptionThrew(ex);
			log.debug("执行SQL失败", ex);
            throw new DBException(new StringBuilder("执行SQL失败，信息：").append(ex.getMessage()).toString())
                    .setSql(sql).setParams(params);
        } finally  {
            threadStatement.set(null);
            if (qParam == null || qParam.isAutoCloseStmt()) close(stmt);
            if (newConnection) close(con);
        }
    }

    /**
     * 执行存储过程或者函数
     * @param <T>
     * @param call
     * @param params
     * @param handler
     * @return
     * @throws DBException
     */
    public static <T> T call(String call, Object[] params, CallResultHandler<T> handler) throws DBException {
        return call(null, call, params, handler);
    }

    /**
     * 执行存储过程或者函数
     * @param <T>
     * @param con
     * @param call
     * @param params
     * @param handler
     * @return
     * @throws DBException
     */
    public static <T> T call(Connection con, String call, Object[] params, CallResultHandler<T> handler)
            throws DBException {
        boolean newConnection = false;
        CallableStatement stmt = null;
        QueryParams qParam = threadParam.get();
        try {
            if (con == null) {
                con = DBManager.getConnection();
                newConnection = true;
            }
            call = StringUtil.changeEncoding(call, DBManager.getAppCharset(), DBManager.getDbCharset());
            log.debug(new StringBuilder("语句:\n[").append(call).append("]\n参数:\n")
					.append(ToString.array(params)).toString());
            stmt = con.prepareCall(call);
            if (params != null) fillStatement(stmt, params);
            // After execution, each OutParam gets its value from the same 1-based position where
            // fillStatement registered it. For example, with params {"abc", out}, out is
            // registered at 2 and read with getObject(2).
            stmt.execute();
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null && params[i] instanceof OutParam) {
                        OutParam op = (OutParam) params[i];
                        op.setValue(stmt.getObject(i + 1));
                    }
                }
            }
            if (handler == null) {
                return null;
            } else {
                // The handler receives the CallableStatement while it is still open; finally
                // closes it afterwards unless QueryParams keeps it.
                return handler.handle(stmt);
            }
        } catch (Exception e) {
            DBManager.exceptionThrew(e);
			log.debug("执行SQL失败", e);
            throw new DBException(new StringBuilder("执行SQL失败，信息：").append(e.getMessage()).toString())
                    .setSql(call).setParams(params);
        } finally {
            threadStatement.set(null);
            if (qParam == null || qParam.isAutoCloseStmt()) close(stmt);
            if (newConnection) close(con);
        }
    }

    /**
     * 执行DDL/DML SQL
     * @param sql
     * @return
     * @throws DBException
     */
    public static int update(Connection con, String sql) throws DBException {
        return update(con, sql, (Object[]) null);
    }

    /**
     * Delegates to DBManager, which owns how connections are released.
     */
    public static void close(Connection con) {
        DBManager.close(con);
    }

    /**
     * A null statement is ignored. A failure to close is logged at debug level and swallowed, so
     * cleanup in finally blocks never replaces the exception being thrown.
     */
    public static void close(Statement stmt) {
        if (stmt == null) return;
        try {
            stmt.close();
            stmt = null;
        } catch (Exception ex) {
            log.debug("关闭Statement失败", ex);
        }
    }

    /**
     * Same rules as closing a statement: null is ignored and failures are only logged.
     */
    public static void close(ResultSet rs) {
        if (rs == null) return;
        try {
            rs.close();
            rs = null;
        } catch (Exception ex) {
            log.debug("关闭ResultSet失败", ex);
        }
    }

    /**
     * Closes the result set, then its statement, then that statement's connection, whether or not
     * this class borrowed it. If getStatement fails, finally still closes the result set and calls
     * closeAll(null), which does nothing.
     */
    public static void closeAll(ResultSet rs) {
        if (rs == null) return;
        Statement stmt = null;
        try {
            stmt = rs.getStatement();
        } catch (Exception e) {
            return;
        } finally {
            close(rs);
            closeAll(stmt);
        }
    }

    /**
     * Closes the statement and the connection it belongs to. If getConnection fails, con stays
     * null and is still passed to close in finally.
     */
    public static void closeAll(Statement stmt) {
        if (stmt == null) return;
        Connection con = null;
        try {
            con = stmt.getConnection();
        } catch (Exception e) {
            return;
        } finally {
            close(stmt);
            close(con);
        }
    }

    /**
     * Binds params at 1-based positions in array order, choosing the binding by the runtime type
     * of each element.
     */
    private static void fillStatement(PreparedStatement stmt, Object[] params) throws SQLException {
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            // A bare null is bound with setObject and no SQL type; a Null wrapper supplies the
            // type explicitly.
            if (params[i] == null) {
                stmt.setObject(i + 1, params[i]);
            } else if (params[i] instanceof Null) {
                stmt.setNull(i + 1, ((Null) params[i]).getSqlType());
            } else if (params[i] instanceof SqlParam) {
                ((SqlParam) params[i]).setParam(stmt, i + 1);
            } else if (params[i] instanceof OutParam) {
                // Out parameters can only be registered on a callable statement, so a plain query
                // or update that contains one fails here.
                if (!(stmt instanceof CallableStatement)) throw new SQLException("OutParam 只能用于存储过程调用");
                ((CallableStatement) stmt).registerOutParameter(i + 1, ((OutParam) params[i]).getType());
            } else if (params[i] instanceof String) {
                // String values get the same charset conversion as the SQL text in update and
                // call.
                stmt.setString(i + 1, StringUtil.changeEncoding((String) params[i], DBManager.getAppCharset(), DBManager.getDbCharset()));
            } else if (params[i] instanceof String[]) {
                // A String[] is bound only when DBManager.getDBMS() returns 0; otherwise nothing
                // is set at that position.
                if (DBManager.getDBMS() == 0) {
                    OracleHelper.setArray(i + 1, stmt, (String[]) params[i]);
                }
            } else {
                stmt.setObject(i + 1, params[i]);
            }
        }
        // The statement is recorded only after every parameter is bound, so a binding failure
        // leaves the slot unchanged.
        threadStatement.set(stmt);
    }

    /**
     * Prints the ORDER BY splice for a sample query: "select * from ass order by abc ASC, a desc".
     */
    public static void main(String[] args) throws Exception {
        String sql = "select * from ass order by a desc";
        PageInfo p = new PageInfo();
        p.setOrderField("abc");
        p.setOrderType("asc");
        sql = QueryRunner.processOrderClause(sql, p);
        System.out.println(sql);
    }
}
