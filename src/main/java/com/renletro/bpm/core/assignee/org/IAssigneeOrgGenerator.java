/*
 * Contract for building a list of assignee organisations from a generation expression and business
 * parameters. Failures are reported as BpmException.
 */
package com.renletro.bpm.core.assignee.org;

import com.renletro.bpm.bean.AssigneeOrgBean;
import com.renletro.bpm.exception.BpmException;

import java.util.List;
import java.util.Map;

public interface IAssigneeOrgGenerator {
	/**
	 * 
	 * 生成处理人部门列表
	 *
	 * @param exp 处理人部门生成表达式
	 * @param params 相关业务参数
	 */
	List<AssigneeOrgBean> genAssigneeOrgs(String exp,Map<String, Object> params)
			throws BpmException;
}
