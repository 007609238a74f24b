/*
 * Points the common-query action's query configuration at the absolute path of the module runtime
 * directory.
 */
package com.renletro.module.struts;

import com.renletro.framework.commonquery.action.CommonQueryAction;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.module.runtime.ModuleManager;

/**
 * 模块中配置的CommonQueryAction
 */
public class CommonQueryModuleAction extends CommonQueryAction
{
	@Override
	protected void initConfig() throws Exception
	{
		// The config is created only on the first call, while it is still null; later calls keep
		// the existing one.
		if (config == null)
		{  
			config = QueryConfig.createConfig(ModuleManager.instance().getRuntimeDir().getAbsolutePath());
		}
	}
}
