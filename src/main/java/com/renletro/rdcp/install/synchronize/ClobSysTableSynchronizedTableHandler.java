/*
 * Synchronizes a table filtered by system code through ClobDataHelper. A WhereProperty already
 * stored under slaveProperty in params, as the current-config handler sets for referencing tables,
 * is used instead of building one.
 */
package com.renletro.rdcp.install.synchronize;

import com.renletro.rdcp.install.common.ClobDataHelper;

import java.util.Map;

/**
 * <p>同步子系统下的表</p>
 */
public class ClobSysTableSynchronizedTableHandler extends AbstractSyncTableHandler {

	@Override
	public void synchronize(String tablename, String syscode, Map<String, Object> params) throws Exception {
		WhereProperty property = (WhereProperty)params.get("slaveProperty");
		if(property == null)
			property = getWhereExpression(SYS_EXPR, params);
		ClobDataHelper.synchronizeData(tablename, property, syscode, params);
	}
}
