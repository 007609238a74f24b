/*
 * A query processor named bpm-businessKey renders two FreeMarker templates against the query's
 * parameters. It caches the rendered business key in BpmCache under the rendered process instance
 * id. The key template is required. The instance id template defaults to the query's procInstId
 * parameter.
 */
package com.renletro.bpm.query;

import com.renletro.bpm.core.BpmCache;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.core.Log;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务KEY前后置处理器
 *
 */
public class BpmBusinessKeyProcessor implements IQueryProcessor{

    @Override
    public String getName() {
        return "bpm-businessKey";
    }

    @Override
    public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
        String procInstIdParam = info.getParam("procInstId");
        String businessKeyParam = info.getParam("key");
        // Without a key template there is nothing to cache, so the processor logs an error and
        // leaves the query untouched.
        if(StringUtil.isNull(businessKeyParam)){
            Log.error("未指定key参数，将不进行处理");
            return;
        }
        
        if(StringUtil.isNull(procInstIdParam)){
            procInstIdParam = "${procInstId}";
        }
        
        // A shallow copy of the query parameters serves as the template data model for both
        // renderings.
        Map params = new HashMap(cxt.getParams());
        
        String procInstId = FreeMarkerUtil.process(procInstIdParam,params);
        // An empty rendered id ends processing with a warning and no cache entry; the rendered key
        // itself is not checked before caching.
        if(StringUtil.isNull(procInstId)){
            Log.warn("未指定流程实例ID，无法缓存业务KEY");
            return;
        }
        
        String key = FreeMarkerUtil.process(businessKeyParam, params);
        
        BpmCache.cacheBusinessKey(procInstId, key);
        
    }

}
