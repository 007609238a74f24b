/*
 * Registered as "reload-datasource", this processor reloads the data source for a system code and
 * code pair. It then reloads the form rules for the same pair through RDCPFormRuleAdapter.
 */
package com.renletro.rdcp.pro;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.rdcp.engine.RDCPDataSourceConfigAdapter;
import com.renletro.rdcp.engine.RDCPFormRuleAdapter;

/**
 * 数据源重新加载配置处理器
 */
public class DataSourceReloadProcessor implements IQueryProcessor {

	@Override
		public String getName() {
			return "reload-datasource";
		}


	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
		// The saved row's "sys_code" and "code" parameters name the data source reloaded with its rules.
		String sysCode = (String)cxt.getParam("sys_code");
		String code = (String)cxt.getParam("code");
		RDCPDataSourceConfigAdapter.reloadDataSource(sysCode, code);
		// Rules are reloaded second, after the data source with the same sys_code and code.
		RDCPFormRuleAdapter.reloadRule(sysCode, code);
	}

	
}
