/*
 * Query function that never returns: each call throws FuncException, with the first parameter's
 * name as the message, or a generic query error when no parameter is given.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.framework.commonquery.QueryContext;

/**
 * 手工抛出异常
 */
public class ExceptionFunction implements IQueryFunction {
    @Override
    public String getName() {
        return "exception";
    }

    @Override
    public EvalResult eval(QueryContext cxt, FunctionParam... params) throws Exception {
        if (params.length == 0) {
            throw new FuncException("执行查询发生错误");
        } else {
            throw new FuncException(params[0].getName());
        }
    }
}
