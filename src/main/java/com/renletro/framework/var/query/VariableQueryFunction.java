/*
 * Provides the query function var, which puts a ? placeholder into the SQL and binds the named
 * variable's value as its parameter. The first parameter must be written as SCOPE.NAME;
 * VariableFactory resolves it.
 */
package com.renletro.framework.var.query;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.func.EvalResult;
import com.renletro.framework.commonquery.func.FunctionParam;
import com.renletro.framework.commonquery.func.IQueryFunction;
import com.renletro.framework.var.VariableFactory;

public class VariableQueryFunction implements IQueryFunction {

	@Override
	public String getName() {
		return "var";
	}

	@Override
	public EvalResult eval(QueryContext cxt, FunctionParam... params)
			throws Exception {
		if (params.length < 1) {
			throw new Exception("必需输入变量参数，格式如：[var(SCOPE.NAME)]");
		}
		EvalResult result = new EvalResult();
		result.setEvalSql("?");
		// The parameter's value is used when set, and otherwise its name.
		String name = params[0].getValue() == null ? params[0].getName()
				: (String) params[0].getValue();
		// Only the first dot splits, so A.B.C gives scope A and variable name B.C.
		int idx = name.indexOf(".");
		if (idx < 0) {
			throw new Exception("请输入正确的参数，格式如：[var(SCOPE.NAME)]");
		}
		Object currentObj = VariableFactory.instance().getVariable(
				name.substring(0, idx), name.substring(idx + 1));
		result.setEvalParam(currentObj);
		return result;
	}
}
