/*
 * Query function that binds the first parameter's value as ?. The value is MD5-hashed by default,
 * or when the second parameter is named MD5 in any case; any other second name binds the value
 * unchanged.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.foundation.utils.MD5Encryptor;
import com.renletro.framework.commonquery.QueryContext;

/**
 * 加密函数，一般用于用户登录时，密码的加密，如
 * SELECT name FROM users WHERE(1=1)
 * [AND id=[encrypt(blob string)]]
 * [AND pwd=[encrypt(wocao string)]]
 * [AND pwd=[encrypt(wocao string auto!)]]
 */
public class EncryptFunction implements IQueryFunction {
    @Override
    public String getName() {
        return "encrypt";
    }

    @Override
    public EvalResult eval(QueryContext cxt, FunctionParam...params) throws Exception{
        if (params.length == 0) {
            throw new Exception("[encrypt] 函数必需提供至少一个参数");
        }
        EvalResult result = new EvalResult();
        // String.valueOf turns a null value into the text null, which is then hashed.
        String val = String.valueOf(params[0].getValue());
        String method = "MD5";
        if (params.length > 1) {
            method = String.valueOf(params[1].getName());
        }
        result.setEvalSql("?");
        if ("MD5".equalsIgnoreCase(method)) {
            result.setEvalParam(MD5Encryptor.encrypt(val));
        } else {
            result.setEvalParam(val);
        }
        return result;
    }

    /**
     * Prints the MD5 of a sample string, quotes included, to standard output.
     */
    public static void main(String[] args) throws Exception {
        String pwd = MD5Encryptor.encrypt("'888888'");
        System.out.println(pwd);
    }
}
