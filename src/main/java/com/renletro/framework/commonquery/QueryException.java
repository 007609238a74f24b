/*
 * Query-framework exception that extends DBException with the Query being run and a category code.
 * toString uses both to build a readable multi-line report. Setters return this, so callers can
 * create, tag and throw the exception in one expression.
 */
package com.renletro.framework.commonquery;

import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.config.Query;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 查询配置框架异常类。
 * 查询配置文件加载，执行器执行或解析可能抛出异常。可以通过这个来统一处理。
 */
public class QueryException extends DBException {
    /**
     * Category codes; toString treats any other value, such as -1, as unknown.
     */
    public static final int TYPE_CONFIG_LOAD = 0;
    public static final int TYPE_PROCESSOR_EXE = 1;
    public static final int TYPE_PARAM_PROCESS = 2;
    public static final int TYPE_STMT_EXE = 3;

    /**
     * 当前的查询配置。
     */
    private Query query;

    /**
     * 当前的异常类型
     */
    private int type = TYPE_STMT_EXE;

    /**
     * 构造函数。
     */
    public QueryException() {
        this((String) null, (Throwable) null);
    }

    public QueryException(String message) {
        this(message, null);
    }

    public QueryException(String message, Throwable cause) {
        // Takes the query from the current QueryContext when one exists, and otherwise leaves it
        // null.
        this((QueryContext.current() == null) ? null : QueryContext.current().getQuery(), message, cause);
    }

    public QueryException(Throwable cause) {
        // Goes straight to DBException, so no query is attached and a DBException cause is not
        // marked with setIsCause.
        super(cause);
    }

    public QueryException(Query query) {
        this(query, null, null);
    }

    public QueryException(Query query, String message) {
        this(query, message, null);
    }

    public QueryException(Query query, String message, Throwable cause) {
        super(message, cause);
        this.query = query;

        // Marks a DBException cause with setIsCause(true); other causes are left as they are.
        if (cause != null && (cause instanceof DBException)) {
            ((DBException) cause).setIsCause(true);
        }
    }

    public QueryException(Query query, Throwable cause) {
        this(query, null, cause);
    }

    /**
     * @return Returns the query.
     */
    public Query getQuery() {
        return query;
    }

    /**
     * @param query The query to set.
     */
    public QueryException setQuery(Query query) {
        this.query = query;

        return this;
    }

    /**
     * @param type The config type of the query.
     * @param file The config file of the query.
     * @param code The code of the query.
     */
    public QueryException setQuery(int type, String file, String code) {
        // Builds a new Query that holds only config type, file and code, for reports when no
        // loaded query is at hand.
        this.query = new Query();
        this.query.setConfigType(type);
        this.query.setFile(file);
        this.query.setCode(code);

        return this;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns this for chaining; without this call the type stays TYPE_STMT_EXE.
     */
    public QueryException setType(int type) {
        this.type = type;

        return this;
    }

    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
    }

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
    }

    public String toString() {
        String str = "====================================\r\n" + "查询框架异常\r\n" + "异常消息: " + (getMessage() == null ? "无" : getMessage()) + "\r\n"
                + "类型: " + (type == QueryException.TYPE_CONFIG_LOAD ? "配置加载" : (type == QueryException.TYPE_PARAM_PROCESS ? "参数处理"
                : (type == QueryException.TYPE_PROCESSOR_EXE ? "处理器执行" : (type == QueryException.TYPE_STMT_EXE ? "SQL执行" : "未知")))) + "\r\n";

        // Config type 1 is reported as a resource, and any other value as a file.
        if (query == null) {
            str += "查询配置: 不存在\r\n";
        } else {
            str += ((query.getConfigType() == 1) ? "配置资源" : "配置文件") + ": " + query.getFile() + "\r\n"
                    + "查询编码: " + query.getCode() + "\r\n";
        }

        // A DBException cause adds its message, SQL and parameters; a failure while formatting the
        // parameters is replaced by a fixed note instead of propagating.
        if (getCause() != null && getCause() instanceof DBException) {
            DBException de = (DBException) getCause();
            String pStr = "";
            try {
                pStr = ToString.array(de.getParams());
            } catch (Exception ex) {
                pStr = "无法获取参数信息";
            }
            str += "异常原因: " + de.getMessage() + "\r\n" + "SQL语句: " + (de.getSql() == null ? "无" : de.getSql()) + "\r\n" + "参数: ("
                    + pStr + ")\r\n";
        } else if (getCause() != null) {
            str += "异常原因: " + this.getCause().getMessage();
        }

        str += "====================================";

        return str;
    }

    public static void main(String[] args) throws Exception {
        // Prints a sample exception whose DBException cause carries SQL and two parameters.
        new QueryException(new DBException("TEST").setSql("test").setParams(new Object[] { "a", "b" })).printStackTrace();
    }
}
