/*
 * Delegates each read to ApplicationManager.getSystemCode, so the value follows whatever that
 * returns at the moment; config is a no-op.
 */
package com.renletro.framework.var.runtime;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IRuntimeVariableEntry;

/**
 * 运行时变量 SYS_CODE: 当前业务系统编码,会话中设置的系统编码优先于框架配置的system-code
 *
 */
public class SysCodeEntry implements IRuntimeVariableEntry {

	@Override
	public Object getValue() {
		return ApplicationManager.getSystemCode();
	}

	@Override
	public void config(AdapterConfig... configs) {
	}
}
