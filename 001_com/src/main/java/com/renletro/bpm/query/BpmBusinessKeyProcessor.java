/*
 * A query processor registered as "bpm-businessKey". It renders two FreeMarker templates against
 * the query parameters, one giving a process instance id and one giving a business key, and stores
 * the key in BpmCache under that id. A missing key template stops processing with an error log,
 * and an empty rendered id stops it with a warning.
 */
package com.renletro.bpm.query;

import com.renletro.bpm.core.BpmCache;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.core.Log;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.Map;

/**
 * 查询处理器：获取BPM关联的业务key
 * 
 * 
 */
public class BpmBusinessKeyProcessor implements IQueryProcessor {

    @Override
    public String getName() {
        return "bpm-businessKey";
    }

    @Override
    public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
        String procInstIdParam = info.getParam("procInstId"); // 流程实例ID参数
        String businessKeyParam = info.getParam("key"); // BUSINESS KEY的表达式

        if (StringUtil.isNull(businessKeyParam)) {
            Log.error("未指定key参数，将不进行处理");
            return;
        }

        // With no procInstId setting, the template ${procInstId} takes the id from a query
        // parameter of that name.
        if (StringUtil.isNull(procInstIdParam)) {
            procInstIdParam = "${procInstId}";
        }

        Map params = cxt.getParams();
        String procInstId = FreeMarkerUtil.process(procInstIdParam, params);

        if (StringUtil.isNull(procInstId)) {
            Log.warn("未指定流程实例ID，无法缓存业务KEY");
            return;
        }

        // 缓存业务key
        String key = FreeMarkerUtil.process(businessKeyParam, params);
        BpmCache.cacheBusinessKey(procInstId, key);
    }

}
