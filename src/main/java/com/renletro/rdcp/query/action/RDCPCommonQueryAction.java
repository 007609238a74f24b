/*
 * Serves common-query requests. It resolves the system code from the "_sysCode" request parameter
 * or the application default, and loads the query named by "_queryCode" through
 * RDCPQueryConfigService. It then runs that query through CommonQueryHelper with the request
 * parameters, the current user, the page info, the request and the response. For a system code
 * other than the formal one, the database profile is switched for the run and then reset.
 * genQuerys rewrites cached query XML files for a comma-separated list of codes.
 */
package com.renletro.rdcp.query.action;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.action.CommonQueryAction;
import com.renletro.framework.commonquery.config.ParamInfo;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.rdcp.query.service.RDCPQueryConfigService;

import java.util.Map;

public class RDCPCommonQueryAction extends CommonQueryAction{

	@Override
	protected Object defaultAction() throws Exception {
		initConfig();

		// The context holds the page info, request and response under fixed "_Sunrise_" keys for
		// executeQuery below.
		QueryContext cxt = QueryContext.create(config);
		cxt.set("_Sunrise_PageInfo", this.getPageInfo());
		
		cxt.set("_Sunrise_Request", request);
		cxt.set("_Sunrise_Response", response);
		Map<String, Object> params = this.convertMap();
		params.put("_CurrUser",LoginUserSession.getLoginUserInfo());
		
		String sysCode = this.request.getParameter("_sysCode");
		if(StringUtil.isNull(sysCode)) {
			sysCode = ApplicationManager.getSystemCode();
		}
		Query qry = RDCPQueryConfigService.getQuery(sysCode, this.request.getParameter("_queryCode"));
		ParamInfo cacheParam = qry.getParam("browser-cache");
		// No-cache headers are set only when the query defines "browser-cache" and its value is
		// not "true", ignoring case; if the parameter is absent, the headers stay untouched.
		if(cacheParam!=null && !"true".equalsIgnoreCase(cacheParam.getValue())){
			 this.response.setHeader("Pragma", "No-cache");  
	        response.setHeader("Cache-Control", "no-cache");  
	        response.setDateHeader("Expires", 0);  
		}
		
		// The comparison trims and ignores case, so " abc " against a formal code "ABC" leaves the
		// profile unchanged.
		if(!StringUtil.isNull(sysCode) && !sysCode.trim().equalsIgnoreCase(ApplicationManager.getFormalSystemCode())){
			DBManager.setProfile(sysCode.trim());
		}
		
		try{
			return CommonQueryHelper.executeQuery(qry, params, cxt);
		}finally{
			DBManager.setProfile(null);
		}
	}
	
	/**
	 * An empty "_queryCode" passes a null array to generate, while "a,b" passes ["a","b"]; the
	 * reply carries header code 0 and a success message.
	 */
	public JsonObject genQuerys() throws Exception{
		String sysCode = this.request.getParameter("_sysCode");
		if(StringUtil.isNull(sysCode)) {
			sysCode = ApplicationManager.getSystemCode();
		}
		String queryCodeStr = this.request.getParameter("_queryCode");
		
		String[] queryCode = null;
		if(!StringUtil.isNull(queryCodeStr)){
			queryCode = queryCodeStr.split(",");
		}
		RDCPQueryConfigService.generate(sysCode,queryCode);
		
		return new JsonObject(new Header(0,"查询配置生成成功"),"");
	}

}
