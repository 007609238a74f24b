/*
 * Query function "ImportTypeCast" that wraps a field in SQL type conversion chosen by the target
 * column type name. Both arguments are used as raw SQL text.
 */
package com.renletro.service.fileimport.func;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.func.EvalResult;
import com.renletro.framework.commonquery.func.FunctionParam;
import com.renletro.framework.commonquery.func.IQueryFunction;

/**
 * 通用导入转换函数，提供类型转换函数
 * 
 * 
 */
public class TypeCastFunction implements IQueryFunction{

    @Override
    public String getName() {
        return "ImportTypeCast";
    }

    @Override
    public EvalResult eval(QueryContext cxt, FunctionParam... params)throws Exception {
        EvalResult result = new EvalResult();
        // Only the first two arguments are used; more are ignored.
        if(params.length<2){
            throw new Exception("参数不正确，必需提供两个参数。[ImportTypeCast(字段名,目标字段类型)]");
        }
        
        // Parameter names, not evaluated values, become the SQL text.
        String fieldName=params[0].getName() ;
        String typeName=params[1].getName() ;
        //根据类型对字段进行转换
        if("NVARCHAR2".equalsIgnoreCase(typeName)||
           "VARCHAR".equalsIgnoreCase(typeName)||
           "VARCHAR2".equalsIgnoreCase(typeName)){
            // Character types need no conversion.
            result.setEvalSql(fieldName);
        }else if("DATE".equalsIgnoreCase(typeName)){
            // The date part (first ten characters) of the source text must match YYYY-MM-DD,
            // otherwise TO_DATE fails in the database; any trailing time part is dropped.
            result.setEvalSql("TO_DATE(SUBSTR("+fieldName+",1,10),'YYYY-MM-DD')");
        }else if("NUMBER".equalsIgnoreCase(typeName)){
            // Text that is not numeric makes the database raise an error when the SQL runs.
            result.setEvalSql("TO_NUMBER("+fieldName+")");
        }else{
            // Unknown types, compared case-insensitively like the others, pass the field through
            // unchanged.
            result.setEvalSql(fieldName);
        }
        return result;
    }

}
