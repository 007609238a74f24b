/*
 * Serves the logged-in user's menu entries under one parent menu id. A request can bind parent_id
 * through its setter, userMenus returns the result name "userMenu", and getUserMenus does the
 * lookup through MenuHelper.
 */
package com.renletro.service.security.action;

import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.service.security.MenuHelper;
import com.renletro.service.security.entity.SysPMenu;

import java.util.List;

public class MenuAction extends BaseAction{
	/**
	 * Null means no parent was bound, and getUserMenus then uses 0.
	 */
	private Long parent_id=null;
	public MenuAction(){
	}

	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}
	
	public String userMenus(){
		return "userMenu";
	}
	
	public List<SysPMenu> getUserMenus() throws Exception{
		// The default is written back into the field, so later calls on this action also see 0.
		if(parent_id==null){
			parent_id=0L;
		}
		LoginUser user=LoginUserSession.getLoginUserInfo();
		// The lookup is keyed by the session user's id and super-admin flag, so two users asking
		// for the same parent can get different lists.
		List<SysPMenu> menu=MenuHelper.getUserMenus(user.getId(), user.isSuperAdmin(),parent_id);
		return menu;
	}
	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}
	
}
