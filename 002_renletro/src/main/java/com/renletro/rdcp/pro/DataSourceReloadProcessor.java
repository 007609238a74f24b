package com.renletro.rdcp.pro;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;

/**
 * 数据源重新加载配置处理器
 */
public class DataSourceReloadProcessor implements IQueryProcessor {

	@Override
		public String getName() {
			// Name returned to the query framework for this processor.
			return "reload-datasource";
		}


	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
	}

	
}
