/*
 * Clears stored user function assignments as a query step: the "user" parameter is rendered
 * through FreeMarker against the query parameters and read as a number, which picks between
 * removing one user's functions and removing everyone's.
 */
package com.renletro.service.security.pro;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.service.security.FunctionHelper;

public class UserFunctionUpdateProcessor implements IQueryProcessor {

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
		String userParam = info.getParam("user");
		//该参数可能为变量，加以处理
		Long userId = StringUtil.getLong(FreeMarkerUtil.process((userParam == null ? "" : userParam), cxt.getParams()));
		
		if(userId!=null){
			FunctionHelper.deleteUserFunctions(userId);
		}else{
			// A missing parameter renders as an empty template, so when no number comes out of it,
			// every user's functions are removed.
			FunctionHelper.deleteAllUserFunctions();
		}
	}
}
