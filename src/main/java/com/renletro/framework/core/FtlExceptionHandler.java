/*
 * Renders an error page from a FreeMarker template named by the error-output parameter. It builds
 * a model holding message, detail (the full stack trace text from ExceptionHandlerHelper),
 * exception, request and session. It then clears the response and writes the rendered template
 * into it. Content type and encoding default to text/html and UTF-8 when their parameters are
 * empty.
 */
package com.renletro.framework.core;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

public class FtlExceptionHandler implements IExceptionHandler{
    
    private static org.apache.commons.logging.Log log = LogFactory.getLog(FtlExceptionHandler.class);

    @Override
    public boolean handle(Throwable ex, HttpServletRequest request, HttpServletResponse response, Map < String, String> params) {
        String ftl = params.get("error-output");
        if(StringUtil.isNull(ftl)){
            log.warn("使用 ftl 类型的错误处理需要指定ftl模板文件，请在配置文件中指定 error-output 参数");
            return false;
        }
        
        String message = ex.getMessage();
        String detail = ExceptionHandlerHelper.getExceptionDetail(ex);
        
        Map < String, Object> root = new HashMap < String, Object>();
        root.put("message", message);
        root.put("detail", detail);
        root.put("exception", ex);
        root.put("request", request);
        // getSession() creates a session if none exists, so handling an error can start one.
        root.put("session", request.getSession());
        
        String contentType = params.get("content-type");
        String encoding = params.get("encoding");
        
        try {
            // reset discards buffered output and headers. It throws IllegalStateException once the
            // response is committed, and the catch below turns that into false.
            response.reset();
            response.setContentType(StringUtil.isNull(contentType) ? "text/html":contentType);
            response.setCharacterEncoding(StringUtil.isNull(encoding)? "UTF-8":encoding);
            FreeMarkerUtil.processWithFile(ftl, root, response.getWriter());
            return true;
        } catch (Exception e) {
            log.warn("进行错误处理失败: " + e.getMessage());
            return false;
        }
    }

}
