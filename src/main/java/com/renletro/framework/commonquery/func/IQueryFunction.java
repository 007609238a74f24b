package com.renletro.framework.commonquery.func;

import com.renletro.framework.commonquery.QueryContext;

/**
 * 函数处理器
 */
public interface IQueryFunction {

    /**
     * 函数名称
     */
    public String getName();

    /**
     * 参数处理器
     */
    public EvalResult eval(QueryContext cxt, FunctionParam... params) throws Exception;
}
