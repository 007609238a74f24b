/*
 * Query function named SUPermission that returns an SQL fragment of the form " in (subquery)". The
 * fragment limits a column to the areas, nets or sps tied to the current login user, and the user
 * id is its single bind parameter. The branch is picked first by the user's type id (0, 1 or any
 * other), then by the name of the first parameter. When the name matches none of the branches, the
 * result is returned with nothing set.
 */
package com.renletro.service.security.func;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.func.EvalResult;
import com.renletro.framework.commonquery.func.FunctionParam;
import com.renletro.framework.commonquery.func.IQueryFunction;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.service.security.entity.SysPUser;

public class SysUserPermission implements IQueryFunction {
	
	@Override
	public String getName() {
		return("SUPermission");
	}

	@Override
	public EvalResult eval(QueryContext cxt, FunctionParam ... params) {
		
		EvalResult er = new EvalResult();
		
		LoginUser user = LoginUserSession.getLoginUserInfo();
		SysPUser use= (SysPUser)ApplicationManager.getSession().getAttribute("_com_renletro_UserSesion");
		LoginUserSession.getLoginUserInfo().getId().longValue();
		
		// Type 0 users are scoped through their own assignment tables. Only this branch handles
		// "sp", which yields the distinct sp ids of the nets assigned to the user.
		if(user.getType_id() == 0) {
			if(params[0].getName().equals("area")) {
				// An optional second parameter named departmentArea switches to the department
				// subtree. START WITH/CONNECT BY walks from the user's dept_id down through the
				// parent_id links, so a user in department 3 gets 3 and all of its descendants.
				if(params.length>=2&&params[1].getName().equals("departmentArea"))
				{
					er.setEvalSql(" in (  select ia.id from sys_p_department ia start with ia.id  in(  select kspu.dept_id from sys_p_user kspu  where kspu.id = ?  )  connect by prior ia.id=ia.parent_id   ) ");
					er.setEvalParam(user.getId());
				}
				else 
				{
					er.setEvalSql(" in (select kevin.area_id from sys_p_user_oa kevin where kevin.user_id = ? ) ");
					er.setEvalParam(user.getId());
				}
			}else if(params[0].getName().equals("net")){
				er.setEvalSql(" in (select kevin.net_id from sys_p_user_n kevin where kevin.user_id = ? ) ");
				er.setEvalParam(user.getId());
			}else if(params[0].getName().equals("sp")){
				er.setEvalSql(" in (select  distinct kv.sp_id from sys_bi_net kv where kv.id in (select  spnwj.net_id  from sys_p_user_n spnwj where spnwj.user_id = ?))\t");
				er.setEvalParam(user.getId());
			}
			return er;
		}
		// Type 1 users are scoped by their service provider. For area, the query walks the org
		// area tree down from the provider's non-null area. For net, it lists the provider's nets
		// whose status_id is 1.
		if(user.getType_id() == 1) {
			if(params[0].getName().equals("area")) {
				er.setEvalSql(" in (  select ia.id from sys_bi_org_area ia start with ia.id  in (  select distinct ksbsp.area_id from  sys_bi_service_provider ksbsp  ,sys_p_user kspu  where 1=1  and kspu.sp_id = ksbsp.id  and kspu.id = ?  and ksbsp.area_id is not null  )  connect by prior ia.id=ia.parent_id  ) ");
				er.setEvalParam(user.getId());
			}else if(params[0].getName().equals("net")){
				er.setEvalSql(" in (  select kevin.id from sys_bi_net kevin  ,sys_p_user kspu  where  kevin.status_id = 1  and kevin.sp_id = kspu.sp_id  and kspu.id = ? ) ");
				er.setEvalParam(user.getId());
			}
			return er;
		}
		 // Any other type is scoped by the single net on the user row: area gives that net's area,
		 // and net gives the net id itself.
		 if(params[0].getName().equals("area")) {
			er.setEvalSql(" in( select distinct ksbn.area_id from sys_bi_net ksbn,sys_p_user kspu where ksbn.id = kspu.net_id and kspu.id = ? )\t");
			er.setEvalParam(user.getId());
		} else if(params[0].getName().equals("net")){
			er.setEvalSql(" in(select distinct kspu.net_id  from sys_p_user kspu  where kspu.id = ?)\t");
			er.setEvalParam(user.getId());
		}
		return er;
	}
}
