/*
 * Base adapter that supplies fixed defaults for the select-type and select-organisation lookups of
 * IAssigneeAdapter. It leaves getAssignees to concrete subclasses, so each subclass only has to
 * resolve the assignees themselves.
 */
package com.renletro.bpm.core.assignee;

import com.renletro.bpm.bean.AssigneeOrgBean;
import com.renletro.bpm.bean.AssigneeSelectTypeBean;
import com.renletro.bpm.exception.BpmException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseAssigneeAdapter implements IAssigneeAdapter {
	
	@Override
	public List<AssigneeSelectTypeBean> getSelectTypes(String exp,
			Map<String, Object> params) throws BpmException {
		List<AssigneeSelectTypeBean> result=new ArrayList<AssigneeSelectTypeBean>();
		
		return result;
	}
	
	@Override
	public List<AssigneeOrgBean> getSelectOrgs(
			AssigneeSelectTypeBean assigneeSelectTypeBean,
			Map<String, Object> params) throws BpmException {
		return null;
	}
	
}
