/*
 * Synchronizes a table through ClobDataHelper with the always-true base filter, narrowed only by
 * the objIds and colname entries of params.
 */
package com.renletro.rdcp.install.synchronize;

import com.renletro.rdcp.install.common.ClobDataHelper;

import java.util.Map;

public class ClobTableSynchronizedTableHandler extends AbstractSyncTableHandler {
	@Override
	public void synchronize(String tablename, String syscode, Map<String, Object> params) throws Exception {
		WhereProperty property = getWhereExpression(NONE_EXPR, params);
		ClobDataHelper.synchronizeData(tablename, property, syscode, params);
	}
}
