/*
 * Sets up the variable subsystem when the module is initialised. It registers six scope adapters
 * with VariableFactory, adds runtime entries under CUR_TIME, CUR_USER, GUID and SYS_CODE,
 * registers a query function, and exposes a FreeMarker default method named var. Everything goes
 * into static or singleton registries, so the effect is global to the application.
 */
package com.renletro.framework.var;

import com.renletro.framework.commonquery.func.FunctionHelper;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.framework.module.IModule;
import com.renletro.framework.var.freemarker.VariableTemplateMethod;
import com.renletro.framework.var.query.VariableQueryFunction;
import com.renletro.framework.var.runtime.CurrentTimeEntry;
import com.renletro.framework.var.runtime.CurrentUserEntry;
import com.renletro.framework.var.runtime.GUIDEntry;
import com.renletro.framework.var.runtime.SysCodeEntry;

/**
 * 系统变量模块
 */
public class VariableModule implements IModule{

	public String getName() {
		return "系统变量";
	}

	public void init() {
		initAdapters();
		initDefaultRuntimeEntries();
		initQueryFunctions();
		initTemplateMethods();
	}

	//初始化变量适配器
	private void initAdapters(){
		// Each adapter is keyed by its own getScope value (SESSION, REQUEST, GLOBAL, RU, QUERY,
		// PARAM). These are the scope strings that callers must pass to VariableFactory.
		VariableFactory.instance().registerAdapter(new SessionVariableAdapter());
		VariableFactory.instance().registerAdapter(new RequestVariableAdapter());
		VariableFactory.instance().registerAdapter(new GlobalVariableAdapter());
		VariableFactory.instance().registerAdapter(new RuntimeVariableAdapter());
		VariableFactory.instance().registerAdapter(new QueryVariableAdapter());
		VariableFactory.instance().registerAdapter(new RequestParamVariableAdapter());
	}
	
	//初始化默认的运行时变量适配器
	private void initDefaultRuntimeEntries(){
		RuntimeVariableAdapter.addEntry("CUR_TIME", new CurrentTimeEntry());
		RuntimeVariableAdapter.addEntry("CUR_USER", new CurrentUserEntry());
		RuntimeVariableAdapter.addEntry("GUID", new GUIDEntry());
		RuntimeVariableAdapter.addEntry("SYS_CODE", new SysCodeEntry());
	}
	
	//初始化查询函数
	private void initQueryFunctions(){
		FunctionHelper.registerFunction(new VariableQueryFunction());
	}
	
	//初始化模板方法
	private void initTemplateMethods(){
		FreeMarkerUtil.registerDefaultMethod("var", new VariableTemplateMethod());
	}
}
