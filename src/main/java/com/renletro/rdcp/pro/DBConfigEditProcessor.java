/*
 * Registered as "update-dbconfig", this processor handles a data source config row whose
 * default_flag is "1". It sets default_flag to 0 on the same sys_code's other default rows in
 * RDC_SYS_DBCONFIG. For any other flag value it changes nothing.
 */
package com.renletro.rdcp.pro;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;

import java.util.Map;

/**
 * 数据源配置处理器
 */
public class DBConfigEditProcessor implements IQueryProcessor {

	@Override
		public String getName() {
			return "update-dbconfig";
		}


	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
		cxt.getQuery();
		
		Map<String,Object> params = cxt.getParams();
		String default_flag=(String)params.get("default_flag");
		String sys_code=(String) params.get("sys_code");
		if("1".equals(default_flag)){
		//将指定系统的默认数据源配置更新成非以默认
		String id=(String) params.get("id");
		if(id!=null){
			 // With an id, id<>? leaves that row out, so saving a row that stays default does not
			 // clear its own flag.
			 QueryRunner.update("UPDATE RDC_SYS_DBCONFIG SET default_flag=0 WHERE sys_code = ? and default_flag = 1 and id<>?",sys_code,(String)params.get("id"));
		}else{
			 // With no id, every default row of the system is cleared.
			 QueryRunner.update("UPDATE RDC_SYS_DBCONFIG SET default_flag=0 WHERE sys_code = ? and default_flag = 1",sys_code);
		}
		}
	}

	
}
