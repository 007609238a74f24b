/*
 * Backs the query function sncode: each evaluation puts a ? placeholder into the SQL and binds a
 * freshly generated code for the type named by the first argument, so every evaluation uses up one
 * number.
 */
package com.renletro.service.autocode;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.func.EvalResult;
import com.renletro.framework.commonquery.func.FunctionParam;
import com.renletro.framework.commonquery.func.IQueryFunction;

/**
 * 自动编码函数。用一指定编码类型获取编码。<br>
 * 例如：
 * 
 * <pre>
 * 	 SELECT sncode(SN_TEST) SN 
 * </pre>
 * 
 * 将生成一个名为SN_TEST类型的编码。
 */
public class SNCodeFunction implements IQueryFunction {
	public String getName() {
		return "sncode";
	}

	public EvalResult eval(QueryContext cxt, FunctionParam... params)
			throws Exception {
		EvalResult result = new EvalResult();

		if (params.length == 0) {
			throw new Exception("请传入要生成的编码的类型");
		}
		result.setEvalSql("?");

		// Only the first argument is used, and its name, not a value, is the type.
		SNCode code = SNAutoCoder.getSnCode(params[0].getName());
		if (code == null) {
			throw new Exception("无法生成编码，请看详细的错误信息");
		} else {
			result.setEvalParam(code.toString());
		}

		return result;
	}
}
