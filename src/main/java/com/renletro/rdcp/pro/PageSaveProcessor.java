/*
 * Switches the current query to the "auto-update" executor. It then adds one table parameter
 * naming rdc_cfg_page t, either insert-tables or update-tables, chosen from the id and
 * SourcePageId parameters.
 */
package com.renletro.rdcp.pro;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.proc.IQueryProcessor;

import java.util.Map;

/**
 * 页面配置保存配置处理器
 * 调用自定义保存配置，来完成配置的保存
 *
 */
public class PageSaveProcessor implements IQueryProcessor {

	@Override
		public String getName() {
			return null;
		}


	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
		Query query = cxt.getQuery();
		
		Map<String,Object> params = cxt.getParams();
		
		query.setExecutor("auto-update");
		// Insert when id is empty, or when SourcePageId is set even though id is present (id "5"
		// with SourcePageId "2" still inserts); update only with an id and no SourcePageId.
		if(StringUtil.isNull((String)params.get("id")) || 
				!StringUtil.isNull((String)params.get("SourcePageId")) ){
			//需要进行插入
			cxt.addQueryParam("insert-tables","rdc_cfg_page t");
		}else{
			//进行更新操作
			cxt.addQueryParam("update-tables","rdc_cfg_page t");
		}
	}

	
}
