package com.renletro.framework.commonquery.proc;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;

/**
 * 查询结构的预/后处理
 */
public interface IQueryProcessor {
	
	/**
	 * Registry key in ProcessorHelper. Registering the same name again replaces the earlier
	 * processor.
	 */
	public String getName();

	/**
	 * 执行
	 * 
	 * @param cxt
	 * @param info
	 * @throws Exception
	 */
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception;
}
