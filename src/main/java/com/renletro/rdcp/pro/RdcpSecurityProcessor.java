/*
 * Registered as "rdcp-security", this processor guards edit and delete operations on configuration
 * data. The processor config names the parameter holding the system code(s) and the operation
 * type. Super admins and the master of the system pass. Other users need a non-zero edit_flag or
 * delete_flag in RDC_SYS_DEVELOPER. A single code is checked with direct SQL; an array of codes
 * uses named queries in Q_SYSTEM.xml and needs a non-zero flag for every code. A missing parameter
 * or a denial throws an Exception.
 */
package com.renletro.rdcp.pro;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.freemarker.FreeMarkerUtil;

/**
 * RDCP配置安全性控制
 * 对部分敏感操作进行控制
 * 敏感操作定义：修改/删除
 */
public class RdcpSecurityProcessor implements IQueryProcessor {

	@Override
	public String getName() {
		return "rdcp-security";
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
		//获取当前参数
		cxt.getParams();
		//系统编码字段编写，默认:sys_code
		String sysCodeParam = info.getParam("sys-code-param","sys_code");
		//模块ID字段，默认:module_id
		String moduleIdParam = info.getParam("module-id-param","module_id");
		// type has no default; only "edit" and "delete" lead to a permission check further down.
		String typeParam = info.getParam("type");
		
		//执行替换变量
		sysCodeParam = FreeMarkerUtil.process(sysCodeParam, cxt.getParams());
		moduleIdParam = FreeMarkerUtil.process(moduleIdParam, cxt.getParams());
		typeParam = FreeMarkerUtil.process(typeParam, cxt.getParams());
		
		//获取登录用户信息
		LoginUser user = LoginUserSession.getLoginUserInfo();
		//获取指定的参数
		Object sysObj = cxt.getParam(sysCodeParam);
		cxt.getParam(moduleIdParam);
		
		String sys_code = null;
		String[] sys_codes = null;
		// The value may be a single String or a String[]; any other type leaves both sys_code and
		// sys_codes null.
		if(sysObj!= null){
			if(sysObj instanceof String){
				sys_code = (String)sysObj;
			}
			if(sysObj instanceof String[]){
				sys_codes = (String[])sysObj;
			}
		}
		
		//如果没有查询到,exception
		if(sysObj == null){
			throw new Exception("你提供的 ["+sysCodeParam+"] 参数不存在,无法进行配置权限控制.");
		}
		
		if(sysObj == null && sys_codes == null){
			throw new Exception("你提供的 ["+sysCodeParam+"] 参数不存在,无法进行配置权限控制.");
		}
		//选择类型
		if(StringUtil.isNull(typeParam)){
			throw new Exception("配置文件仲不包含type,无法进行配置权限控制");
		}
		//查询角色，判断是否有权修改
		boolean isSuperAdmin = user.isSuperAdmin();
		boolean isPM = false;
		// With several systems, the user counts as master only if one master is returned per
		// code and they are master of every returned system.
		if(StringUtil.isNull(sys_code)){
		long master[]=CommonQueryHelper.executeResQuery("/com/renletro/rdcp/system/Q_SYSTEM.xml",
		            "Q_GET_MASTER_BY_CODE",
		            ParamHelper.create(new String[]{"sys_codes"},new Object[]{sys_codes}),
		            QueryContext.create(),
		            QueryRunner.LONG_ARRAY_RESULT_HANDLER);
			// Example: codes {A,B} with masters {7,7} and user 7 gives true; if code B has no
			// master only one value returns, and 1 ≠ 2 keeps it false.
			isPM = sys_codes != null && master.length == sys_codes.length;
			for(long z:master){
				if(!user.getId().equals(z)){
					//有一个系统不是一样的就要失败了。
					isPM=false;
					break;
				}
			}
		}else{
			//响应用户是否为项目经理
			Long pm = QueryRunner.queryResultSet(
					"select master from sys_bi_system where code = ?", new Object[]{sys_code},
					QueryRunner.LONG_RESULT_HANDLER);
			isPM = user.getId().equals(pm);
		}
		
		//如果用户不是超级管理员并且不是项目经理,则需要检查是否有对应的配置修改权限
		if(!isSuperAdmin && !isPM){
			// Any type other than these two exact values runs no check, so the request passes.
			boolean isEdit = "edit".equals(typeParam);
			boolean isDelete = "delete".equals(typeParam);
			
			Long Editflag;
			Long Deleteflag;
			
			//判断是否有对应权限，先访问非根节点
			if(isEdit){
				 boolean edit_flag=true;
				if(!StringUtil.isNull(sys_code)){ 
					// A missing developer row (null) and a stored 0 both deny.
					Editflag = QueryRunner.queryResultSet("SELECT edit_flag FROM RDC_SYS_DEVELOPER WHERE USER_ID=? and SYS_CODE = ? ",
							new Object[]{user.getId(),sys_code},QueryRunner.LONG_RESULT_HANDLER);
					 edit_flag = Editflag != null && Editflag != 0 ;
					 if(!edit_flag){
						 throw new Exception("你没有权限进行修改");
					 }
		    	}else{
		    		//对根节点进行处理，查询所有的sys_code，有任何一个设置为无权限，则证明没有权限
		    		long[] Editflags=CommonQueryHelper.executeResQuery("/com/renletro/rdcp/system/Q_SYSTEM.xml",
			            "Q_GET_EDIT_FLAG_BY_SYSCODE_UID",
			            ParamHelper.create(new String[]{"user_id","sys_codes"},new Object[]{user.getId(),sys_codes}),
			            QueryContext.create(),
			            QueryRunner.LONG_ARRAY_RESULT_HANDLER);
		    		// Each code must yield one flag: codes {A,B} with flags {1,0} deny on the 0,
		    		// and a single returned flag denies because 1 ≠ 2.
		    		if(Editflags.length==sys_codes.length){
		    			 boolean edit_flags=true;
		    			for(long e:Editflags){
		    				//如果某项没有权限设置edit_flags直接等于false
		    				if(e==0){
		    					edit_flags=false;
		    					break;
		    				}
		    			}
		    			edit_flag = edit_flags;
		    		}else{
		    			edit_flag =false;
		    		}
		    		 if(!edit_flag){
						 throw new Exception("你没有权限进行修改");
					 }
		    	}
			}
			
			// Delete is checked on its own, with the same null, zero and one-flag-per-code rules
			// applied to delete_flag.
			if(isDelete){
				 boolean delete_flag=true;
				//判断是否有对应权限，先访问非根节点
				if(!StringUtil.isNull(sys_code)){
					Deleteflag = QueryRunner.queryResultSet("SELECT delete_flag FROM RDC_SYS_DEVELOPER WHERE USER_ID=? and SYS_CODE = ? ",
							new Object[]{user.getId(),sys_code},QueryRunner.LONG_RESULT_HANDLER);
					delete_flag = Deleteflag != null && Deleteflag != 0 ;
		    	}else{
		    		//对根节点进行处理，查询所有的sys_code，有任何一个设置为无权限，则证明没有权限
		    		long[] Deleteflags=CommonQueryHelper.executeResQuery("/com/renletro/rdcp/system/Q_SYSTEM.xml",
			            "Q_GET_DEL_FLAG_BY_SYSCODE_UID",
			            ParamHelper.create(new String[]{"user_id","sys_codes"},new Object[]{user.getId(),sys_codes}),
			            QueryContext.create(),
			            QueryRunner.LONG_ARRAY_RESULT_HANDLER);
		    		if(Deleteflags.length==sys_codes.length){
		    			 boolean delete_flags=true;
		    			for(long e:Deleteflags){
		    				//如果某项没有权限设置delete_flags直接等于false
		    				if(e==0){
		    					delete_flags=false;
		    					break;
		    				}
		    			}
		    			delete_flag = delete_flags;
		    		}else{
		    			delete_flag =false;
		    		}
		    	}
				 // Unlike edit, the denial is raised once, after whichever branch set delete_flag.
				 if(!delete_flag){
					 throw new Exception("你没有权限进行删除");
				 }
			}
			
		}
		
	}
}
