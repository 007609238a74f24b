/*
 * Module entry for the report engine: it reports a fixed name, and init registers one
 * ReportDataQueryExecutor with CommonQueryHelper.
 */
package com.renletro.service.report;

import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.module.IModule;
import com.renletro.service.report.impl.ReportDataQueryExecutor;

public class ReportModule  implements IModule{
	@Override
	public String getName() {
		return "报表引擎";
	}

	@Override
	public void init() {
		CommonQueryHelper.registerExecutor(new ReportDataQueryExecutor());
	}

}
