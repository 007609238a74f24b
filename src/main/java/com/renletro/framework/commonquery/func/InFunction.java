/*
 * Builds an SQL " in (...)" clause with one bound placeholder per value. The public eval flattens
 * each FunctionParam's value into single items. The private eval then converts each item according
 * to the parameter's type, appending a "?" and the converted value together so the SQL and the
 * parameter list stay aligned.
 */
package com.renletro.framework.commonquery.func;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 函数适用于数据库的 in 查询
 */
public class InFunction implements IQueryFunction {

	/**
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.renletro.framework.commonquery.func.IQueryFunction#getName()
	 */
	@Override
	public String getName() {
		return "in";
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.renletro.framework.commonquery.func.IQueryFunction#eval(com.renletro
	 * .framework.commonquery.QueryContext,
	 * com.renletro.framework.commonquery.func.FunctionParam[])
	 */
	@Override
	public EvalResult eval(QueryContext cxt, FunctionParam... params)
			throws Exception {
		EvalResult result = new EvalResult();

		// Parallel lists: sqls holds one "?" per item and paramList holds the matching bound
		// value, in the same order.
		List<String> sqls = new ArrayList<String>();
		List<Object> paramList = new ArrayList<Object>();
		for (int i = 0; i < params.length; i++) {
			FunctionParam fp = params[i];
			Object fv = fp.getValue();
			if (fv instanceof int[]) {
				for (int intval : (int[]) fv) {
					eval(intval, fp.getType(), sqls, paramList);
				}
			} else if (fv instanceof long[]) {
				for (long l : (long[]) fv) {
					eval(l, fp.getType(), sqls, paramList);
				}
			} else if (fv instanceof double[]) {
				for (double d : (double[]) fv) {
					eval(d, fp.getType(), sqls, paramList);
				}
			} else if (fv instanceof float[]) {
				for (float f : (float[]) fv) {
					eval(f, fp.getType(), sqls, paramList);
				}
			} else if (fv instanceof Object[]) {
				Object[] fvs = (Object[]) fv;
				for (int j = 0; j < fvs.length; j++) {
					eval(fvs[j], fp.getType(), sqls, paramList);
				}
			} else if (fv instanceof Collection) {
				for (Object o : (Collection<?>) fv) {
					eval(o, fp.getType(), sqls, paramList);
				}
			} else if (fv instanceof String) {
				// The split does not trim, so "1, 2" gives the items "1" and " 2".
				String[] items = ((String) fv).split(",");
				for (String o : items) {
					eval(o, fp.getType(), sqls, paramList);
				}
			} else {
				eval(fv, fp.getType(), sqls, paramList);
			}
		}
		// When there are no items at all, such as an empty list, the clause becomes " in (null)"
		// with no bound parameters instead of the invalid " in ()".
		if (sqls.isEmpty()) {
			sqls.add("null");
		}
		// Example: the value "1,2,3" with type "int" yields " in (?,?,?)" and three parameters,
		// each converted from its text by StringUtil.getInt.
		result.setEvalSql(new StringBuilder(" in (").append(StringUtil.join(sqls.toArray(new String[sqls.size()]), ",")).append(")")
				.toString());
		result.setEvalParam(paramList.toArray());
		return result;
	}

	/**
	 * Every value is turned into its String.valueOf text before conversion, so a null item becomes
	 * the text "null". A type not matched here, including a null type, binds that text unchanged.
	 */
	private void eval(Object val, String type, List<String> sql, List<Object> param) throws Exception {
		sql.add("?");
		if ("int".equalsIgnoreCase(type)) {
			param.add(StringUtil.getInt(String.valueOf(val)));
		} else if ("float".equalsIgnoreCase(type)) {
			param.add(StringUtil.getFloat(String.valueOf(val)));
		} else if ("date".equalsIgnoreCase(type)) {
			param.add(StringUtil.getDate(String.valueOf(val), "yyyy-MM-dd"));
		} else if ("datetime".equalsIgnoreCase(type)) {
			param.add(StringUtil.getDate(String.valueOf(val), "yyyy-MM-dd kk:mm:ss"));
		} else {
			param.add(String.valueOf(val));
		}
	}

	public static void main(String[] args) throws Exception {
		String[] strs = new String[2];
		System.out.println(strs instanceof Object[]);
	}

}
