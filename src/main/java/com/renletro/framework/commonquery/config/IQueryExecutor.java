package com.renletro.framework.commonquery.config;

import com.renletro.framework.commonquery.QueryContext;

/**
 * 查询执行器，执行解析后的SQL并返回结果
 */
public interface IQueryExecutor {

	/**
	 * 执行器名称，查询配置中的 exe/type 属性按此名称查找执行器（不区分大小写）
	 */
	public String getName();

	/**
	 * 执行查询
	 * 
	 * @param sql
	 *            解析后的SQL和参数
	 * @param cxt
	 *            查询上下文
	 * @return 执行结果
	 * @throws Exception
	 */
	public Object execute(SqlInfo sql, QueryContext cxt) throws Exception;
}
