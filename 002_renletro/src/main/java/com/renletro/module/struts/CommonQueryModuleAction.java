/*
 * Supplies the common-query action with a query configuration built from the module's runtime
 * directory, creating it only when none has been set yet.
 */
package com.renletro.module.struts;

import com.renletro.framework.commonquery.action.CommonQueryAction;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.module.ModuleConfig;

/**组合查询Action(应用模块)
 *
 */
public class CommonQueryModuleAction extends CommonQueryAction {

	@Override
	protected void initConfig() throws Exception {
		if(config == null) {
			ModuleConfig mconfig = ModuleConfig.getInstance();
			config = QueryConfig.createConfig(mconfig.getRuntimeDir());
		}
	}
}
