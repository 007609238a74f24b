/*
 * Registered as "rdcp-system-init", this processor builds a SysTableInitializer for the system
 * code in the "code" parameter and runs initialize.
 */
package com.renletro.rdcp.pro;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.rdcp.install.common.SysTableInitializer;

/**
 * 系统引导配置处理器
 * 主要用于创建系统持久化对象需要的表格
 */
public class InitSystemTableProcessor implements IQueryProcessor {

	@Override
		public String getName() {
			return "rdcp-system-init";
		}


	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
		
		String syscode =  (String)cxt.getParam("code");
		 // A present "_edit" entry skips initialization, so table setup runs only when that marker
		 // is absent.
		 if(cxt.get("_edit")==null){
		 //初始化
			 SysTableInitializer initializer = new SysTableInitializer(syscode);
			 initializer.initialize();
		 }

	}

	
}
