/*
 * Keeps the menu tree in memory and filters it for each user. loadMenus runs once when the class
 * is initialized and again on demand, grouping every menu row under its parent id in MENU_MAP.
 * getMenus hands out those cached lists, and checkPermission walks down the tree to decide access.
 * getUserMenus combines both to return a filtered copy of one level.
 */
package com.renletro.service.security;

import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.service.security.entity.SysPMenu;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MenuHelper {
	private static Log log = LogFactory.getLog(MenuHelper.class);
	
	/**
	 * Maps a parent id to its child menus in query order. getMenus returns these lists themselves,
	 * so callers must not change them.
	 */
	private static final Map<Long, List<SysPMenu>> MENU_MAP = new HashMap<Long, List<SysPMenu>>();
	
	//加载Menu信息
	static{
		loadMenus();
	}
	/**
	 * 功能描述：	加载Menu信息
	 */
	public static void loadMenus(){
		// The map is emptied before querying, so a failed query leaves it empty or only partly
		// filled.
		MENU_MAP.clear();
		try{
			CommonQueryHelper.executeQuery("service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml", "Q_MENU_LIST",
					null, QueryContext.create(), new ResultSetHandler<Object>() {

						@Override
						public Object handle(ResultSet rs) throws Exception {
				           ResultSetMetaData rsmd = rs.getMetaData();
                           ResultSetBeanConverter<SysPMenu> converter = new ResultSetBeanConverter<SysPMenu>(rsmd, SysPMenu.class);
					       while(rs.next()) {
					    	   SysPMenu m = new SysPMenu();
					    	   converter.convert(rs, m);
					    	   List<SysPMenu> mlist = MENU_MAP.get(m.getParent_id());
					    	   if(mlist == null) {
					    		   mlist = new ArrayList<SysPMenu>();
					    		   MENU_MAP.put(m.getParent_id(),mlist);
					    	   }
					    	   mlist.add(m);					    	  
					       }
						   return null;
						}
					 
			        });
		}catch(Exception ex) {
			log.error("装载菜单信息失败",ex);
		}

	}

	/**
	 * 功能描述：	获取父菜单下的子菜单集合
	 * @param parentId 父菜单ID
	 * @return List<SysPMenu>
	 */
	public static List<SysPMenu> getMenus(Long parentId)
	{ 
		return MENU_MAP.get(parentId);
	} 
	
	/**
	 *功能描述：	判断用户是否有某菜单的权限，非功能菜单递归查找子菜单。
	 * @param userId 用户ID
	 * @param isSuperAdmin 是否超级管理员
	 * @param menu 菜单的对象
	 * @return true有权限，false无权限	
	 * @throws Exception
	 */
	public static boolean checkPermission(Long userId,boolean isSuperAdmin,SysPMenu menu) throws Exception{
		if(isSuperAdmin) return true;
		// Level 3 menus are leaves checked against their function; a leaf without a function is
		// open to every user.
		if(menu.getLevel_id() == 3){
			//功能菜单无对应功能则有权
			if (menu.getFunction_id() == null) return true;
			return FunctionHelper.checkPermissions(userId, isSuperAdmin, true, menu.getFunction_id());
		}

		//递归查找子菜单，至少有一个有权子菜单才有权
		List<SysPMenu> subMenus = MENU_MAP.get(menu.getId());
		if(subMenus == null || subMenus.size()==0)
			return false;
		for(SysPMenu subMenu : subMenus){
			if (checkPermission(userId,isSuperAdmin,subMenu)) {
				return true;
			}
		}

		return false;
	}
	/**
	 * 功能描述：	返回登录用户权限下的父菜单下的子菜单
	 * @param userId 用户id
	 * @param isSuperAdmin 是否超级管理员
	 * @param parentId 父菜单id
	 * @return List<SysPMenu>
	 * @throws Exception
	 */
	public static List<SysPMenu> getUserMenus(Long userId,boolean isSuperAdmin,Long parentId) throws Exception {
		List<SysPMenu> menus = getMenus(parentId);
		if(menus == null) return null;
		// The list is copied first, because removing from the cached list would alter MENU_MAP for
		// every later caller.
		menus = new ArrayList<SysPMenu>(menus);
		for(int i=0;i<menus.size();i++) {
			SysPMenu menu = menus.get(i);
            // In demo mode only the system code is compared; permission and status are not
            // checked.
            if(ApplicationManager.isDemo()){       //如果是演示者模式则只要取出当前系统的菜单
                if(!StringUtil.isEquals(menu.getSys_code(),ApplicationManager.getSystemCode(),true)){
                    // Stepping i back after a removal makes the next iteration look at the element
                    // that shifted into this index.
                    menus.remove(i);
                    i--;
                }
            }else{
                //用户没有访问权限或者该菜单不在该应用上或者不可见，删除该菜单。
                if (!(checkPermission(userId, isSuperAdmin, menu) && StringUtil.isEquals(menu.getSys_code(), ApplicationManager.getSystemCode(), true) && menu.getStatus() == 1)){
                    menus.remove(i);
                    i--;
                }
            }
		}
		return menus;
	}
}
