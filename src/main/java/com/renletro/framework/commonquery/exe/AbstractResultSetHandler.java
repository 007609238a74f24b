/*
 * Keeps a QueryContext per thread in one static ThreadLocal shared by all subclasses, so that a
 * handler can read the context inside its handle method. setContext must run on the same thread
 * before handling, or getContext returns null.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.framework.commonquery.QueryContext;

/**
 * 该类是一个基类，供实现ResultSetHandler接口的类在处理结果集时取得QueryContext对象
 * 
 */
public abstract class AbstractResultSetHandler implements ResultSetHandler{
	/**
	 * 用于保存QueryContext对象的ThreadLocal
	 */
	private static final ThreadLocal<QueryContext> cxtLocal=new ThreadLocal<QueryContext>();
	/**
	 * 用于设置当前线程的QueryContext对象
	 * 
	 * @param cxt
	 *            QueryContetxt对象
	 */
	public void setContext(QueryContext cxt){
		cxtLocal.set(cxt);
	}
	/**
	 * 在实现ResultSetHandler接口的handle方法时用于取得QueryContext对象
	 * 
	 * @return QueryContext 本地线程保存的QueryContext对象
	 */
	public QueryContext getContext(){
		return cxtLocal.get();
	}
}
