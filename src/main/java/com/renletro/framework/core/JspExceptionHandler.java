/*
 * Forwards to a JSP named by the error-output parameter after putting message, detail (stack trace
 * text) and exception into request attributes. The response content type and encoding default to
 * text/html and UTF-8 when the content-type or encoding parameters are empty.
 */
package com.renletro.framework.core;

import com.renletro.foundation.utils.StringUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

public class JspExceptionHandler  implements IExceptionHandler{

    private static org.apache.commons.logging.Log log = LogFactory.getLog(JspExceptionHandler.class);
    
    @Override
    public boolean handle(Throwable ex, HttpServletRequest request, HttpServletResponse response, Map < String, String> params) {
        String jsp = params.get("error-output");
        if(StringUtil.isNull(jsp)){
            log.warn("使用 jsp 类型的错误处理必需指定要 forward 的jsp，请指定 error-output 参数");
            return false;
        }
        request.setAttribute("message", ex.getMessage());
        request.setAttribute("detail", ExceptionHandlerHelper.getExceptionDetail(ex));
        request.setAttribute("exception", ex);
        
        String contentType = params.get("content-type");
        String encoding = params.get("encoding");
        response.setContentType(StringUtil.isNull(contentType) ? "text/html":contentType);
        response.setCharacterEncoding(StringUtil.isNull(encoding)? "UTF-8":encoding);
        // Unlike the FreeMarker handler, this one does not reset the response. A forward after the
        // response is committed throws, and any failure returns false without logging.
        try {
            request.getRequestDispatcher(jsp).forward(request, response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
