/*
 * Synchronizes a table through NoClobDataHelper with the always-true base filter, narrowed by
 * objIds and colname when present; params are not passed on to the helper.
 */
package com.renletro.rdcp.install.synchronize;

import com.renletro.rdcp.install.common.NoClobDataHelper;

import java.util.Map;

public class NoClobTableSynchronizedTableHandler extends AbstractSyncTableHandler {
	@Override
	public void synchronize(String tablename, String syscode, Map<String, Object> params) throws Exception {
		WhereProperty property = getWhereExpression(NONE_EXPR, params);
		NoClobDataHelper.synchronizeData(tablename, property, syscode, null);
	}
}
