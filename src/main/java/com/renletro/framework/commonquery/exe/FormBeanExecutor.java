/*
 * Runs the configured SQL with its bound parameters and has QueryRunner.queryBean map the result
 * onto the class named by the bean-class query parameter.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

/**
 * 
 * 单表Bean配置查询器表单对象<br>
 * 
 */
public class FormBeanExecutor implements IQueryExecutor {

	public String getName() {
		return "form_bean";
	}

	/**
	 * bean-class is required and is passed to Class.forName untrimmed, unlike class in the bean
	 * executor.
	 */
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		String beanClz = cxt.getQueryParam("bean-class");
		if (StringUtil.isNull(beanClz)) {
			throw new Exception("必需提供 bean-class 参数");
		}

		// Class.forName is evaluated as an argument, so an unknown class name throws
		// ClassNotFoundException before any query runs.
		return com.renletro.foundation.dbutil.QueryRunner.queryBean(
				info.getSql(), info.getParams(), Class.forName(beanClz));
	}

}
