/*
 * Synchronizes a table filtered by system code through NoClobDataHelper, narrowed by objIds and
 * colname from params; the helper receives null instead of the params map.
 */
package com.renletro.rdcp.install.synchronize;

import com.renletro.rdcp.install.common.NoClobDataHelper;

import java.util.Map;

/**
 * <p>同步子系统下的表</p>
 */
public class NoClobSysTableSynchronizedTableHandler extends AbstractSyncTableHandler {

	@Override
	public void synchronize(String tablename, String syscode, Map<String, Object> params) throws Exception {
		WhereProperty property = getWhereExpression(SYS_EXPR, params);
		NoClobDataHelper.synchronizeData(tablename, property, syscode, null);
	}
}
