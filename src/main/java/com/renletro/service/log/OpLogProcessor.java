/*
 * Query processor that writes an operation log from a query's processing steps. It renders the msg
 * parameter as a FreeMarker template against the query parameters. The type name (ADD, EDIT,
 * DELETE, QUERY, LOGIN or LOGOUT, in any case) is mapped to an OpLoger code; otherwise the type is
 * parsed as a number. If neither gives a type, it throws before anything is logged.
 */
package com.renletro.service.log;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.freemarker.FreeMarkerUtil;

/**
 * 本地日志记录
 */
public class OpLogProcessor implements IQueryProcessor{
	
	@Override
	public String getName() {
		return "log-op";
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
		String typeStr = info.getParam("type");
		String msg = FreeMarkerUtil.process(info.getParam("msg"), cxt.getParams());
		Integer type = null;
		if ("ADD".equalsIgnoreCase(typeStr)){
			type=OpLoger.OP_ADD;
		}else if ("EDIT".equalsIgnoreCase(typeStr)){
			type=OpLoger.OP_EDIT;
		}else if ("DELETE".equalsIgnoreCase(typeStr)){
			type=OpLoger.OP_DELETE;
		}else if("QUERY".equalsIgnoreCase(typeStr)){
			type=OpLoger.OP_QUERY;
		}else if("LOGIN".equalsIgnoreCase(typeStr)||"LOGOUT".equalsIgnoreCase(typeStr)){
			type=OpLoger.OP_LOGIN_LOGOUT;
		}else{
			// Any other value is parsed as a number. Example: "5" gives the login/logout code
			// directly.
			type=StringUtil.getInt(typeStr);
		}
		if (type==null){
			throw new Exception("log-op 要求必需指定 type 参数");
		}
		OpLoger.logop(type, msg);
	}

}
