/*
 * Query function that binds one element of an array or list parameter as a single ? value,
 * converting it to the requested type first.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.foundation.dbutil.Null;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;

import java.util.List;

/**
 * 获取数组或者集合索引参数
 */
public class ArrayFunction implements IQueryFunction {

    @Override
    public String getName() {
        return "array";
    }

    @Override
    public EvalResult eval(QueryContext cxt, FunctionParam... params) throws Exception {
        if (params.length < 2) throw new Exception("array函数至少需要提供两个参数");
        //判断数组在参数表中是否存在
        String arrayName = params[0].getName();
        // The index is taken from the second parameter's name, so it is written literally, as in
        // [array(ids 1 int)].
        String index = params[1].getName();
        //默认数据类型为string，若需要指定数字或者时间则最后以date, int, long, float, double来指定
        String type = "string";
        if (params.length > 2) {
            type = params[2].getName();
        }
        Object result = null;
        Object array = cxt.getParams().get(arrayName);
        if (array == null) throw new Exception(new StringBuilder("不存在名称为 [").append(arrayName).append("] 的数组或者集合").toString());
        Integer idx = StringUtil.getInt(index);
        if (idx == null) throw new Exception(new StringBuilder("无效的下标 [").append(index).append("]").toString());
        // A plain String parameter is returned whole and the index is ignored; an index past the
        // end makes the array or List access throw.
        if (array instanceof String) {
            result = array;
        } else if (array instanceof String[]) {
            result = ((String[])array)[idx];
        } else if (array instanceof List) {
            result = ((List<String>)array).get(idx);
        } else {
            throw new Exception("array函数目前只支持String和String[]类型的数据");
        }
        // Unknown types leave the string as it is; float also yields a Double, and date parses
        // yyyy-MM-dd into a timestamp through Null.getTimestamp.
        if ("int".equalsIgnoreCase(type)) {
            result = StringUtil.getInt((String)result);
        } else if ("long".equalsIgnoreCase(type)) {
            result = StringUtil.getLong((String)result);
        } else if ("float".equalsIgnoreCase(type)) {
            result = StringUtil.getDouble((String)result);
        } else if ("double".equalsIgnoreCase(type)) {
            result = StringUtil.getDouble((String)result);
        } else if ("date".equalsIgnoreCase(type)) {
            result = Null.getTimestamp(StringUtil.getDate((String)result, "yyyy-MM-dd"));
        }
        // Example: with ids = {"7","9"}, [array(ids 1 int)] gives SQL ? bound to Integer 9.
        EvalResult er = new EvalResult();
        er.setEvalSql("?");
        er.setEvalParam(result);
        return er;
    }
}
