/*
 * Query function for suffix matching: it emits like ? and binds % followed by the first
 * parameter's value, so "abc" becomes "%abc" and matches strings ending in abc. A missing
 * parameter or a null value throws.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.framework.commonquery.QueryContext;

/**
 * 以...结束
 */
public class EndWithFunction implements IQueryFunction{
    @Override
    public String getName() {
        return "endwith";
    }

    @Override
    public EvalResult eval(QueryContext cxt, FunctionParam... params) throws Exception {
        if (params == null || params.length < 1) {
            throw new Exception("[EndWith] 函数要求必需指定一个参数");
        } else {
            Object val = params[0].getValue();
            if (val == null) {
                throw new Exception(new StringBuilder("参数 [").append(params[0].getName()).append("] 的值不能为空").toString());
            } else {
                EvalResult er = new EvalResult();
                // The leading space keeps like apart from the column code before it, as in t.name
                // like ?.
                er.setEvalSql(" like ?");
                String value = String.valueOf(params[0].getValue());
                value = new StringBuilder("%").append(value).toString();
                er.setEvalParam(value);
                return er;
            }
        }
    }
}
