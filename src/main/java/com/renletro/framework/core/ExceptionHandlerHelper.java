/*
 * Sends a caught exception to an error handler chosen by a type string. The ftl and jsp types use
 * shared built-in handlers, and custom loads a handler class named by the error-handler parameter.
 * The custom handler is created on first use and kept in a static field for all later calls, so a
 * later change to error-handler is not seen. getExceptionDetail turns a stack trace into text for
 * the handlers.
 */
package com.renletro.framework.core;

import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

/**
 * <p>负责处理系统异常</p>
 * 系统出现异常时，进行错误处理的统一接口 
 * 
 */
public class ExceptionHandlerHelper {
    
    private static org.apache.commons.logging.Log log = LogFactory.getLog(ExceptionHandlerHelper.class);
    
    private static IExceptionHandler FTL_HANDLER = new FtlExceptionHandler();
    private static IExceptionHandler JSP_HANDLER = new JspExceptionHandler();
    private static IExceptionHandler CLASS_HANDLER  = null;

    /**
     * Type matching ignores case. An unknown or null type returns false, meaning the exception was
     * not handled.
     */
    public static boolean handleException(String type, Throwable ex, HttpServletRequest request, HttpServletResponse response, Map < String, String> params){
        Log.error("系统发生异常",ex);
        if("ftl".equalsIgnoreCase(type)){
            return FTL_HANDLER.handle(ex, request, response, params);   
        }else if("jsp".equalsIgnoreCase(type)){
            return JSP_HANDLER.handle(ex, request, response, params);
        }else if("custom".equalsIgnoreCase(type)){
            if(CLASS_HANDLER == null){
                String clz = params.get("error-handler");
                if(StringUtil.isNull(clz)){
                    log.warn("使用 custom 类型的错误处理，必需指定 error-handler 参数的值");
                    return false;
                }
                // If instantiation fails, the error is logged and false is returned. CLASS_HANDLER
                // stays null, so the next custom call tries to create it again.
                try {
                    CLASS_HANDLER = ClassUtils.instanceObj(IExceptionHandler.class, clz);
                } catch (Exception e) {
                    log.error("初始化错误处理其失败，请确保类 " + clz + " 存在并拥有一个空参数的构造方法");
                    return false;
                }
            }
            return CLASS_HANDLER.handle(ex, request, response, params);
        }
        
        return false;
    }
    
    public static String getExceptionDetail(Throwable ex){
        StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
