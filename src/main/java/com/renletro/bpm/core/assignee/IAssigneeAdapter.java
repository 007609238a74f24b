/*
 * Contract for resolving assignees from an expression plus business parameters. It lists the
 * selectable types, the organisations for one chosen type and the assignees themselves, and
 * reports failures as BpmException.
 */
package com.renletro.bpm.core.assignee;

import com.renletro.bpm.bean.AssigneeOrgBean;
import com.renletro.bpm.bean.AssigneeSelectTypeBean;
import com.renletro.bpm.exception.BpmException;

import java.util.List;
import java.util.Map;

public interface IAssigneeAdapter {
	List<AssigneeSelectTypeBean> getSelectTypes(String exp,Map<String, Object> params) throws BpmException;

	List<AssigneeOrgBean> getSelectOrgs(AssigneeSelectTypeBean assigneeSelectTypeBean,Map<String, Object> params) throws BpmException;
	
	Object[] getAssignees(String exp,Map<String, Object> params) throws BpmException;
}
