/*
 * Writes one user operation log record through the Q_OP_LOG_ADD query. The record holds the
 * current login user, the operation type, a message and the current function.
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
 * 系统操作日志记录者，所有希望保留记录的用户操作都记录在系统中。
 * 
 */
public class OpLoger {
    /**
     * These ids are stored as type_id; logop accepts any int, not only these values.
     */
    public final static int OP_ADD=1 ;    //添加操作
    public final static int OP_EDIT=2 ;   //编辑操作
    public final static int OP_DELETE=3 ; //删除操作
    public final static int OP_QUERY=4 ;  //查询操作
    public final static int OP_LOGIN_LOGOUT=5 ;  //登录或登出
    private static Log log=LogFactory.getLog(OpLoger.class); 
    
    /**
     * 记录操作
     * @param type 操作类型，主要包括： OP_ADD /OP_EDIT /OP_DELETE/OP_QUERY/OP_LOGIN_LOGOUT
     * @param detail 操作日志详细信息
     */
    public static void logop(int type,String detail)throws Exception{
        //记录当前操作的用户，以及当前操作的功能等信息，以便于记录日志
        LoginUser user=LoginUserSession.getLoginUserInfo() ;
        // With no logged-in user, the call only warns and returns without writing or throwing.
        if(user==null){
            log.warn("无法获取当前登录的用户信息，无法记录操作日志") ;
            return ;//无法记录操作日志
        }
        Map<String,Object> params=new HashMap<String,Object>() ;
        params.put("user_id", user.getId()) ;
        params.put("type_id",type);
        params.put("message",detail) ;
        SysPFunction func=FunctionHelper.getCurrentFunc();//获取当前功能
        // A request with no current function is recorded under -1. The insert runs in a new query
        // context.
        params.put("function_id", func==null?-1L:func.getId().longValue()) ;//没有对应功能时为-1
        //记录日志信息
        CommonQueryHelper.executeQuery("service/log/Q_OP_LOG.xml", "Q_OP_LOG_ADD",params, QueryContext.create()) ;
    }

}
