/*
 * Checked exception for database operations that can carry the SQL text and its parameters through
 * chained setters, plus the class name of a wrapped exception. When marked as a cause wrapper,
 * getMessage returns a fixed generic text instead of the detailed message.
 */
package com.renletro.foundation.dbutil;

/**
 * 数据库操作异常，附加原sql、参数等属性。
 */
public class DBException extends Exception {
	private String sql;//原sql
	private Object[] params;//sql参数
	private String exceptionClass;//异常的所属类型
	private boolean isCause = false;//是否为cause异常，默认为false
	
	public DBException() {
	}

	public DBException(String message) {
		super(message);
	}

	/**
	 * Records only the wrapped exception's class name; unlike the Throwable constructors, this one
	 * does not keep the exception as the cause.
	 */
	public DBException(String message, Exception ex){
		super(message);
		this.exceptionClass = ex.getClass().getCanonicalName();		 
	}
	
	public DBException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Copies the cause's message as its own, so getMessage shows it unless isCause is set.
	 */
	public DBException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public String getSql() {
		return sql;
	}

	/**
	 * Returns this so setters can be chained, e.g. new
	 * DBException(ex).setSql(sql).setParams(args).
	 */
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
	 * 标识该异常是否为cause异常，是对先前异常的封装
	 * @param isCause
	 * @return 返回 DBException 本体
	 */
	public DBException setIsCause(boolean isCause) {
		this.isCause = isCause;
		return this;
	}

	public String getExceptionClass() {
		return exceptionClass;
	}

	/**
	 * 1、若为非cause异常，则返回DBException中的message<br>
	 * 2、若为cause异常，则只返回简单信息：数据库操作异常<br> 
	 */	
	public String getMessage() {		
		// getCause still returns the wrapped exception even when the generic text is shown.
		String tem = null;
		if(isCause) {
			tem = "数据库操作异常";
		} else {
			tem = super.getMessage();
		}
		return tem;
	}
	
}
