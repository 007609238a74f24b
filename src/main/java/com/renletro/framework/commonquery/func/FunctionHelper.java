/*
 * Dispatches function calls by name to a registry filled once, when the class loads. The built-in
 * functions are registered first, then the custom ones from Configuration. Because
 * registerFunction puts entries by getName, a custom function that has a built-in's name replaces
 * it. An empty name goes to DefaultFunction. Every failure reaches the caller as a plain Exception
 * whose message names the function, or the first parameter when no name was given.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.Configuration;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 各种函数处理器的帮助类
 */
public class FunctionHelper {
    private static Log log = LogFactory.getLog(FunctionHelper.class);

    private static IQueryFunction defaultFunction = new DefaultFunction();
    private static Map<String, IQueryFunction> functionCache = new StringHashMap<IQueryFunction>(true);

    static {
        registerFunction(new EndWithFunction());
        registerFunction(new StartWithFunction());
        registerFunction(new InFunction());
        registerFunction(new LikeFunction());
        registerFunction(new ExceptionFunction());
        registerFunction(new ArrayFunction());
        registerFunction(new EncryptFunction());
        registerFunction(new GUIDFunction());
        // A broken custom configuration is only logged, so the built-in functions remain usable.
        try {
            IQueryFunction[] functions = Configuration.defaultConfiguration().getFunctions();
            for (IQueryFunction func : functions) {
                registerFunction(func);
            }
        } catch(Exception ex) {
            log.error("初始化自定义函数失败", ex);
        }
    }

    public static EvalResult eval(String name, QueryContext cxt, FunctionParam... params) throws Exception {
        try {
            if (!StringUtil.isNull(name)) {
                IQueryFunction func = functionCache.get(name);
                if (func != null) {
                    return func.eval(cxt, params);
                } else {
                    throw new Exception(new StringBuilder("不能处理函数 [").append(name).append("]").toString());
                }
            } else {
                return defaultFunction.eval(cxt, params);
            }
        } catch (FuncException fe) {
            // Only the message of a FuncException is carried over, without the original as cause.
            throw new Exception(fe.getMessage());
        } catch(Exception ex) {
            throw new Exception(StringUtil.isNull(name) ? new StringBuilder("处理参数 [").append(params[0].getName()).append("] 失败").toString() : new StringBuilder("执行函数 [").append(name).append("] 失败").toString(), ex);
        }
    }

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public static void registerFunction(IQueryFunction func) {
        functionCache.put(func.getName(), func);
    }
}
