/*
 * Query function that turns a field name into a SQL condition limiting rows to systems the user
 * may see. It takes the user id from the second argument, then the logged-in session user, then
 * the HTTP request session in the query context, then the _userId query parameter. It fails if
 * none of these gives an id.
 */
package com.renletro.rdcp.func;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.func.EvalResult;
import com.renletro.framework.commonquery.func.FunctionParam;
import com.renletro.framework.commonquery.func.IQueryFunction;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;

import javax.servlet.http.HttpServletRequest;

/**
 * RDCP中的数据权限函数，有单个字段直接验证权限
 * 
 * 数据权限，为当前作用的数据集指定权限
 * @param: name
 * 		字段名称 名称不强制
 *
 */
public class RdcpSecurityFunction implements IQueryFunction{

	public String getName() {
		return "RdcpSecurity";
	}

	public EvalResult eval(QueryContext cxt, FunctionParam... params) throws Exception {
		EvalResult result = new EvalResult();
		String field = null;
		Long userId = null;
		Boolean extend = null;
		
		LoginUser user = LoginUserSession.getLoginUserInfo();
		
		if(params.length < 1 )
			throw new Exception("必需提供字段参数");
		
		field = params[0].getName();
		
		if( StringUtil.isNull(field) ) //没有指定字段名称
			throw new Exception("必需提供字段参数");
		if(params.length > 1)
			userId = StringUtil.getLong(params[1].getName());
		
		if(userId == null && user != null){
			userId = user.getId();
		}
		
		//尝试从请求的会话中获取用户
		if(userId == null){
			final HttpServletRequest request = (HttpServletRequest) cxt.get("_Sunrise_Request");
			if(request != null){
				user = (com.renletro.framework.core.LoginUser)request.getSession().getAttribute("_com_renletro_UserSesion");
				if(user != null){
					userId = user.getId();
				}
			}
		}
		
		if(userId == null){
			userId = StringUtil.getLong(StringUtil.valueOf(cxt.getParams().get("_userId")));
		}
		
		if(userId == null)
			throw new Exception("无法获取到当前的用户信息，请在函数中提供，或者在参数中提供 _userId 参数");
		
		if(params.length > 2){
			extend = StringUtil.getBoolean(params[2].getName());
		}
		if(extend == null) extend = true ;
		
		
		// Checks whichever LoginUser was found, even when the id came from the second argument;
		// with no LoginUser the restricted condition is always used.
		boolean isSuperAdmin = user != null && user.isSuperAdmin();
        
        if(!isSuperAdmin){
	        StringBuilder sb = new StringBuilder();
			// The field is inserted as raw SQL text, so it must be a column expression. For field
			// sys_code and user 7 the condition is (sys_code in (...user_id = ?...) or sys_code in
			// (...master = ?)) with both placeholders bound to 7.
			sb.append("(").append(field).append(" in (select sys_code from rdc_sys_developer where user_id = ? and view_flag = 1) or ");
			sb.append(field).append(" in (select code from sys_bi_system where master = ? ) ");
			sb.append(")");
			
			result.setEvalSql(sb.toString());
			result.setEvalParam(userId,userId);
        }else{
        	// An always-true condition with no parameters keeps the surrounding WHERE clause
        	// valid.
        	result.setEvalSql("1=1");
	        result.setEvalParam();
        }
        return result;
	}

}
