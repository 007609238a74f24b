/*
 * Synchronizes an RDCP configuration table. A non-zero isCurruntConfig flag hands the work to the
 * current-config handler. Otherwise configuration data is updated by version through
 * ConfigDataHelper, either one object at a time or for the whole table.
 */
package com.renletro.rdcp.install.synchronize;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.rdcp.install.ISynchronizedTableHandler;
import com.renletro.rdcp.install.common.ConfigDataHelper;

import java.util.Map;

/**
 * <p>同步RDCP配置表</p>
 */
public class RdcpConfigSynchronizedTableHandler extends AbstractSyncTableHandler {

	@Override
	public void synchronize(String tablename, String syscode, Map<String, Object> params) throws Exception {
		long[] objIds = (long[])params.get("objIds");
		Integer isCurruntConfig = (Integer)params.get("isCurruntConfig");
		// A non-zero flag delegates to the current-config handler. An error it records is thrown
		// on, so this sync's result records it too.
		if(isCurruntConfig != null && isCurruntConfig != 0) {
			ISynchronizedTableHandler handler = new RdcpCurruntConfigSynchronizedTableHandler();
			syncOrThrow(handler, tablename, syscode, params);
		} else {
			if(objIds != null && objIds.length != 0) {
				// Makes one update call per id, passing the id as a string with DeleteAll false;
				// ids {3,7} mean two calls.
				for(long objId : objIds) {
					ConfigDataHelper.updateConfigDataByVersion(syscode, tablename, null, String.valueOf(objId),
							ParamHelper.create(new String[]{"DeleteAll"}, new Object[]{false}));
				}
			} else {
				// Without ids, a single call with a null id and DeleteAll true covers the whole
				// table.
				ConfigDataHelper.updateConfigDataByVersion(syscode, tablename, null, null,
						ParamHelper.create(new String[]{"DeleteAll"}, new Object[]{true}));
			}
		}
	}
}
