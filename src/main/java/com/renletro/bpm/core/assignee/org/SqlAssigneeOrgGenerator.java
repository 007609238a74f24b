/*
 * Builds assignee organisations by running the named query Q_GET_ASSIGNEE_GROUP with the caller's
 * parameters. Each row's first column becomes the organisation id and its second column the
 * organisation name.
 */
package com.renletro.bpm.core.assignee.org;

import com.renletro.bpm.bean.AssigneeOrgBean;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlAssigneeOrgGenerator implements IAssigneeOrgGenerator {

	@Override
	public List<AssigneeOrgBean> genAssigneeOrgs(String exp,
			Map<String, Object> params) throws BpmException {

		try {
			// exp is not used. The query name and its resource path are fixed, and params are
			// passed through unchanged as the query parameters.
			return	CommonQueryHelper
				.executeResQuery(
						"/com/renletro/bpm/core/assignee/Q_BPM_ASSIGNEE.xml",
						"Q_GET_ASSIGNEE_GROUP", 
						params, 
						QueryContext.create(),
						new ResultSetHandler<List<AssigneeOrgBean>>(){
							@Override
							public List<AssigneeOrgBean> handle(
									ResultSet rs) throws Exception {
								List<AssigneeOrgBean> result=new ArrayList<AssigneeOrgBean>();
								// Rows are added in result order, and an empty result set gives an
								// empty list rather than null.
								while (rs.next()) {
									AssigneeOrgBean bean=new AssigneeOrgBean();
									bean.setOrgId(rs.getString(1));
									bean.setOrgName(rs.getString(2));
									result.add(bean);
								}
								return result;
							}
				});
		} catch (DBException e) {
			e.printStackTrace();
			// On DBException the stack trace is printed and null is returned. Callers must
			// therefore tell null (query failed) apart from an empty list (no rows).
			return null;
		}
	}

}
