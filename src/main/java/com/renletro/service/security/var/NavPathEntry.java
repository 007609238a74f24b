package com.renletro.service.security.var;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IRuntimeVariableEntry;

import javax.servlet.http.HttpSession;

/**
 * 运行时变量 NAV_PATH：当前请求所访问功能的导航路径（如"系统管理>用户管理"）。
 * 路径由 SecurityFilter / NavPathRequestListener 在每次请求时算出并放在 Session 中，
 * 这里只从当前 Session 中读取；没有 Session 或尚未算出时为 null。
 */
public class NavPathEntry implements IRuntimeVariableEntry {

	/** 导航路径在 Session 中的属性名 */
	public static final String NAV_PATH_KEY = "_Sunrise_Nav_Path";

	@Override
	public Object getValue() {
		HttpSession session = ApplicationManager.getSession();
		if (session == null) {
			return null;
		}
		return session.getAttribute(NAV_PATH_KEY);
	}

	@Override
	public void config(AdapterConfig... configs) {
	}
}
