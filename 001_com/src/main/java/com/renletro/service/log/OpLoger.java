/*
 * Writes one operation log entry for the logged-in user. It collects the user id, the operation
 * type code (one of the constants below), the message and the id of the current function into a
 * parameter map, then runs the named insert query through CommonQueryHelper. When no user is in
 * the session, it logs a warning and returns without writing anything.
 */
package com.renletro.service.log;

import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.service.security.FunctionHelper;
import com.renletro.service.security.entity.SysPFunction;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本地记录日志
 */
public class OpLoger {
	
	/**
	 * 操作类型 - 新增
	 */
	static public final int OP_ADD = 1;
	
	/**
	 * 操作类型 - 编辑
	 */
	static public final int OP_EDIT = 2;
	
	/**
	 * 操作类型 - 删除
	 */
	static public final int OP_DELETE = 3;
	
	/**
	 * 操作类型 - 查询
	 */
	static public final int OP_QUERY = 4;
	
	/**
	 * 操作类型 - 登入登出
	 */
	static public final int OP_LOGIN_LOGOUT = 5;
	
	private static Log log = LogFactory.getLog(OpLoger.class);
	
	/**
	 * 记录系统的操作日志，根据当前请求判定当前操作的功能
	 * @param type 操作类型
	 * @param detail 操作说明
	 */
	static public void logop(int type, String detail) throws Exception{
		LoginUser user = LoginUserSession.getLoginUserInfo();
		// The session user supplies user_id, so a call made outside a login session (a null user)
		// is skipped instead of failing.
		if (user==null){
			log.warn("无法获取当前登录的用户信息，无法记录操作日志");
			return;
		}
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("user_id", user.getId());
		params.put("type_id", type);
		params.put("message", detail);
		SysPFunction func = FunctionHelper.getCurrentFunc();
		// When no current function can be resolved, -1 is stored as function_id, so the row is
		// still written.
		params.put("function_id", func==null?Integer.valueOf(-1):func.getId());
		
		// The query runs with a fresh QueryContext, so it shares no state with the query that
		// triggered the logging.
		CommonQueryHelper.executeQuery("service/log/Q_OP_LOG.xml", "Q_OP_LOG_ADD", params, QueryContext.create());
	}
}
