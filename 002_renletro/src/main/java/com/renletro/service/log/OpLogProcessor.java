/*
 * Query processor registered as "log-op". It renders the "msg" parameter as a FreeMarker template
 * against the query parameters and writes an operation log entry of the numeric "type".
 */
package com.renletro.service.log;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.freemarker.FreeMarkerUtil;

/**
 * 记录操作日志的处理器组件
 * 
 * 
 */
public class OpLogProcessor implements IQueryProcessor {

    @Override
    public String getName() {
        return "log-op";
    }

    @Override
    public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
        String typeStr=info.getParam("type") ;
        String msg=info.getParam("msg") ;
        // Placeholders in msg are filled from the current query parameters before logging.
        msg=FreeMarkerUtil.process(msg, cxt.getParams()) ;
        Integer type=StringUtil.getInt(typeStr);
        // A missing or non-numeric type stops the query with an exception, not a silent skip.
        if(type==null){
            throw new Exception("log-op 要求必需指定 type 参数");
        }
        OpLoger.logop(type,msg);
    }

}
