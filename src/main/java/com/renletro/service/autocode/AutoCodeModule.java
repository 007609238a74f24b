/*
 * Registers the auto-code pieces with the query framework on init: the sncode SQL function and the
 * sn-coder query processor, both backed by SNAutoCoder.
 */
package com.renletro.service.autocode;

import com.renletro.framework.commonquery.func.FunctionHelper;
import com.renletro.framework.commonquery.proc.ProcessorHelper;
import com.renletro.framework.module.IModule;

public class AutoCodeModule implements IModule{
	public String getName() {
		return "自动编码";
	}

	public void init() {
		FunctionHelper.registerFunction(new SNCodeFunction());
		ProcessorHelper.registerProcessor(new SNAutoCoderProcessor());
	}
}
