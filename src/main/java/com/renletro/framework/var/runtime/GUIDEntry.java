/*
 * Calls StringUtil.generateGUID on every getValue, so each read produces its own value rather than
 * a cached one; config does nothing.
 */
package com.renletro.framework.var.runtime;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IRuntimeVariableEntry;

/**
 * 运行时变量 GUID: 每次取值生成一个新的GUID(32位大写十六进制)
 *
 */
public class GUIDEntry implements IRuntimeVariableEntry {

	@Override
	public Object getValue() {
		return StringUtil.generateGUID();
	}

	@Override
	public void config(AdapterConfig... configs) {
	}
}
