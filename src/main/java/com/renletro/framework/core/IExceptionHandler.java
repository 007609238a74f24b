package com.renletro.framework.core;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 系统异常处理进行统一处理的接口
 * 
 */
public interface IExceptionHandler {
    /**
     * 系统错误异常处理接口
     * 
     * @param ex 异常的实例
     * @param request http请求对象
     * @param response  http响应对象
     * @param params 初始化参数
     * @return 是否已处理该异常
     */
    boolean handle(Throwable ex, HttpServletRequest request, HttpServletResponse response, Map < String, String> params);
}
