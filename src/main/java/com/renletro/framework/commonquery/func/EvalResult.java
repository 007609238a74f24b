/*
 * Result of a query function: the SQL fragment that replaces the placeholder, and the values bound
 * to it.
 */
package com.renletro.framework.commonquery.func;

/**
 * 函数执行结果
 */
public class EvalResult {
    private String evalSql;
    private Object[] evalParam;

    public String getEvalSql() {
        return evalSql;
    }

    public void setEvalSql(String evalSql) {
        this.evalSql = evalSql;
    }

    public Object[] getEvalParam() {
        return evalParam;
    }

    /**
     * Varargs, so a single argument is stored as a one-element array.
     */
    public void setEvalParam(Object... evalParam) {
        this.evalParam= evalParam;
    }
}
