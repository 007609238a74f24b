/*
 * A database exception that can carry the failing SQL and its parameters through chainable
 * setters. When isCause is set, getMessage returns a generic message and toString prints a block
 * showing the SQL and the parameters. Otherwise both behave as in Exception.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.ToString;

/**
 * 数据库操作异常，isCause为true时getMessage返回通用提示：数据库操作异常
 *
 */
public class DBException extends Exception {

	private String sql;

	private Object[] params;
	
	private String exceptionClass;

	private boolean isCause = false;

	public DBException() {
		super();
	}

	public DBException(String message) {
		super(message);
	}

	/**
	 * Only the class name of ex is recorded; ex is not set as the cause, so its stack trace is not
	 * chained.
	 */
	public DBException(String message, Exception ex) {
		super(message);
		this.exceptionClass = ex.getClass().getCanonicalName();
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}

	public DBException(Throwable cause) {
		super(cause);
	}

	public String getSql() {
		return sql;
	}

	public DBException setSql(String sql) {
		this.sql = sql;
		return this;
	}

	public Object[] getParams() {
		return params;
	}

	public DBException setParams(Object[] params) {
		this.params = params;
		return this;
	}

	/**
	 * Setters return this, so calls chain, for example new
	 * DBException(msg).setSql(sql).setParams(args).setIsCause(true).
	 */
	public DBException setIsCause(boolean isCause) {
		this.isCause = isCause;
		return this;
	}

	public String getExceptionClass() {
		return exceptionClass;
	}

	public String getMessage() {
		if (isCause) {
			return "数据库操作异常";
		} else {
			return super.getMessage();
		}
	}

	public String toString() {
		if (!isCause) {
			return super.toString();
		}
		String pStr = "";
		try {
			// A failure while formatting the parameters falls back to a fixed placeholder, so
			// building this text does not throw.
			pStr = ToString.array(params);
		} catch (Exception ex) {
			pStr = "无法获取参数信息";
		}

		String str = "====================================\r\n"
				+ "数据库操作异常\r\n" 
				+ "SQL: " + (sql == null ? "无" : sql) + "\r\n"
				+ "\r\n"
				+ "PARAM: (" + pStr + ")\r\n" 
				+ "===================================";

		return str;
	}

}
