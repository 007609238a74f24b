/*
 * Turns the first parameter into a " like ?" condition whose bound value is wrapped in percent
 * signs for a contains match; any further parameters are ignored.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.framework.commonquery.QueryContext;

/**
 * like 查询函数
 */
public class LikeFunction implements IQueryFunction {

	/** (非 Javadoc)
	 * @see com.renletro.framework.commonquery.func.IQueryFunction#getName()
	 */
	@Override
	public String getName() {
		return "like";
	}

	/** (非 Javadoc)
	 * @see com.renletro.framework.commonquery.func.IQueryFunction#eval(com.renletro.framework.commonquery.QueryContext, com.renletro.framework.commonquery.func.FunctionParam[])
	 */
	@Override
	public EvalResult eval(QueryContext cxt, FunctionParam... params)
			throws Exception {
		if( params == null || params.length < 1 ){
			throw new Exception("[Like] 函数要求必需指定一个参数");
		}
		// A null value is rejected with an error naming the parameter, so "%null%" is never bound.
		if( params[0].getValue() == null ){
			throw new Exception(new StringBuilder("参数 [").append(params[0].getName()).append("] 的值不能为空").toString());
		}
		EvalResult er = new EvalResult();
		er.setEvalSql(" like ?" );
		String value = String.valueOf(params[0].getValue());
		// Example: "abc" becomes "%abc%".
		value = new StringBuilder("%").append(value).append("%").toString();
		er.setEvalParam(value);
		return er;
	}

}
