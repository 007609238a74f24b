/*
 * Fallback handler for plain [name type] placeholders. It always emits a single ? and binds the
 * first parameter's value converted to the declared type. For a known type, a blank value becomes
 * a typed SQL null from Null rather than an empty string. A value that cannot be parsed raises an
 * exception naming the parameter. Only params[0] is read, and a call with no parameters is an
 * error.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.foundation.dbutil.Null;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * 默认函数处理器，其实是直接返回参数的实际值，主要用于设置数据类型，防止sql注入
 */
public class DefaultFunction implements IQueryFunction {
    @Override
    public String getName() {
        return null;
    }

    @Override
    public EvalResult eval(QueryContext cxt, FunctionParam... params) throws Exception {
        EvalResult er = new EvalResult();
        er.setEvalSql("?");
        if (params != null && params.length > 0) {
            String type = null;
            FunctionParam fp = params[0];
            type = fp.getType();
            // With no declared type, the value is bound unchanged, null included.
            if (StringUtil.isNull(type)) {
                er.setEvalParam(params[0].getValue());
            } else if ("string".equalsIgnoreCase(type)) {
                // The blank check runs on the string form, so null and an empty string both map to
                // a VARCHAR null.
                if (StringUtil.isNull(StringUtil.valueOf(fp.getValue()))) {
                    er.setEvalParam(Null.get(Types.VARCHAR));
                } else {
                    er.setEvalParam(StringUtil.valueOf(fp.getValue()));
                }
            } else if ("int".equalsIgnoreCase(type)) {
                if (StringUtil.isNull(StringUtil.valueOf(fp.getValue()))) {
                    er.setEvalParam(Null.get(Types.INTEGER));
                } else {
                    // For example, "42" binds Integer 42, while "4x" fails getInt and throws.
                    Integer i = StringUtil.getInt(StringUtil.valueOf(fp.getValue()));
                    if (i == null) throw new Exception(new StringBuilder("传入的参数 [ ").append(fp.getName()).append(": ").append(fp.getValue()).append("] 不能转换为 int 类型").toString());
                    er.setEvalParam(i);
                }
            } else if ("long".equalsIgnoreCase(type)) {
                if (StringUtil.isNull(StringUtil.valueOf(fp.getValue()))) {
                    er.setEvalParam(Null.get(Types.BIGINT));
                } else {
                    Long l = StringUtil.getLong(StringUtil.valueOf(fp.getValue()));
                    if (l == null) throw new Exception(new StringBuilder("传入的参数 [ ").append(fp.getName()).append(": ").append(fp.getValue()).append("] 不能转换为 long 类型").toString());
                    er.setEvalParam(l);
                }
            } else if ("date".equalsIgnoreCase(type)) {
                if (StringUtil.isNull(StringUtil.valueOf(fp.getValue()))) {
                    er.setEvalParam(Null.get(Types.DATE));
                } else {
                    Date date = null;
                    // Date objects pass through and strings must match yyyy-MM-dd; either way the
                    // bound value is a java.sql.Timestamp.
                    if (fp.getValue() instanceof Date) {
                        date = (Date) fp.getValue();
                    } else {
                        date = StringUtil.getDate(StringUtil.valueOf(fp.getValue()), "yyyy-MM-dd");
                    }
                    if (date == null) {
                        throw new Exception(new StringBuilder("传入的参数 [ ").append(fp.getName()).append(": ").append(fp.getValue()).append("] 不能转为 date 类型").toString());
                    }
                    er.setEvalParam(new Timestamp(date.getTime()));
                }
            } else if ("datetime".equalsIgnoreCase(type)) {
                if (StringUtil.isNull(StringUtil.valueOf(fp.getValue()))) {
                    // An empty datetime uses Null.getTimestamp(null) rather than a Types-coded
                    // null.
                    er.setEvalParam(Null.getTimestamp(null));
                } else {
                    Date date = null;
                    if (fp.getValue() instanceof Date) {
                        date = (Date) fp.getValue();
                    } else {
                        // Same flow as date, but the string pattern also carries hours, minutes
                        // and seconds.
                        date = StringUtil.getDate(StringUtil.valueOf(fp.getValue()), "yyyy-MM-dd kk:mm:ss");
                    }
                    if (date == null) {
                        throw new Exception(new StringBuilder("传入的参数 [ ").append(fp.getName()).append(": ").append(fp.getValue()).append("] 不能转为 datetime 类型").toString());
                    }
                    er.setEvalParam(new Timestamp(date.getTime()));
                }
            } else if ("float".equalsIgnoreCase(type)) {
                if (StringUtil.isNull(StringUtil.valueOf(fp.getValue()))) {
                    er.setEvalParam(Null.get(Types.FLOAT));
                } else {
                    // float goes through getFloat and binds a Float, whereas ArrayFunction maps
                    // float to a Double.
                    Float f = StringUtil.getFloat(StringUtil.valueOf(fp.getValue()));
                    if (f == null) throw new Exception(new StringBuilder("传入的参数 [ ").append(fp.getName()).append(": ").append(fp.getValue()).append("] 不能转为 float 类型").toString());
                    er.setEvalParam(f);
                }
            } else if ("double".equalsIgnoreCase(type)) {
                if (StringUtil.isNull(StringUtil.valueOf(fp.getValue()))) {
                    er.setEvalParam(Null.get(Types.DOUBLE));
                } else {
                    Double d = StringUtil.getDouble(StringUtil.valueOf(fp.getValue()));
                    if (d == null) throw new Exception(new StringBuilder("传入的参数 [ ").append(fp.getName()).append(": ").append(fp.getValue()).append("] 不能转为 double 类型").toString());
                    er.setEvalParam(d);
                }
            } else if ("bytes".equalsIgnoreCase(type)) {
                // bytes does not use Null: a null value binds an empty byte array, a byte[] passes
                // as is, and any other value becomes the bytes of its string form in the platform
                // default charset.
                Object obj = fp.getValue();
                if (obj == null){
                    er.setEvalParam(new byte[0]);
                } else if (obj instanceof byte[]) {
                    er.setEvalParam(obj);
                } else {
                    String v = StringUtil.valueOf(fp.getValue());
                    er.setEvalParam(v.getBytes());
                }
            } else  {
                //如果什么类型都没有的话，直接返回原参数
                er.setEvalParam(fp.getValue());
            }
        } else {
            // With no parameters there is nothing to bind, so the call fails.
            throw new Exception("使用默认函数参数不能为空");
        }
        return er;
    }
}
