/*
 * Supplies the current login user by calling LoginUserSession.getLoginUserInfo on every read;
 * config is empty, so configuration items have no effect.
 */
package com.renletro.framework.var.runtime;

import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IRuntimeVariableEntry;

/**
 * 运行时变量 CUR_USER: 当前登录用户(LoginUser),未登录时为null<br>
 * 可按属性取值,如 RU.CUR_USER.id、RU.CUR_USER.name
 *
 */
public class CurrentUserEntry implements IRuntimeVariableEntry {

	@Override
	public Object getValue() {
		return LoginUserSession.getLoginUserInfo();
	}

	@Override
	public void config(AdapterConfig... configs) {
	}
}
