/*
 * Query function that binds a new GUID as ?. The GUID is made in Java by default, or by the
 * database when the second parameter is db. When the first parameter has a name, the GUID is also
 * stored in the context under that name, so later parts of the query can reuse the same value.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;

/**
 * 生成 GUID
 */
public class GUIDFunction implements IQueryFunction {
    @Override
    public String getName() {
        return "guid";
    }

    @Override
    public EvalResult eval(QueryContext cxt, FunctionParam... params) throws Exception {
        String var = "";
        if (params.length > 0) {
            var = params[0].getName();
        }
        // 1 means Java generation and 2 means database; any second name other than java or db
        // throws.
        int type = 1;
        if (params.length > 1) {
            if ("db".equalsIgnoreCase(params[1].getName())) {
                type = 2;
            } else if ("java".equalsIgnoreCase(params[1].getName())) {
                type = 1;
            } else {
                throw new Exception("只支持java和db类型的GUID生成方式");
            }
        }
        String guid = null;
        if (type == 1) {
            guid = StringUtil.generateGUID();
        } else if (type == 2) {
            // Each supported dialect code from DBManager has its own GUID query; any other code
            // throws.
            switch (DBManager.getDBMS()) {
                case 0:
                    guid = QueryRunner.queryResultSet("SELECT RAWTOHEX(SYS_GUID()) FROM DUAL", QueryRunner.STRING_RESULT_HANDLER);
                    break;
                case 1:
                    guid = QueryRunner.queryResultSet("SELECT UUID()", QueryRunner.STRING_RESULT_HANDLER);
                    break;
                case 2:
                case 3:
                    guid = QueryRunner.queryResultSet("SELECT NEWID()", QueryRunner.STRING_RESULT_HANDLER);
                    break;
                default:
                    throw new Exception("只支持 ORACLE, MYSQL, SQLSERVER, SYBASE 等数据的GUID生成");
            }
        }
        EvalResult result = new EvalResult();
        result.setEvalSql("?");
        result.setEvalParam(guid);
        // Example: [guid(newId db)] queries the database and sets the parameter newId to the
        // result.
        if (!StringUtil.isNull(var)) {
            cxt.setParam(var, guid);
        }
        return result;
    }
}
