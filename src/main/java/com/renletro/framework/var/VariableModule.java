/*
 * Module initialisation for the variable system. It registers seven scope adapters with
 * VariableFactory and four runtime entries. It also adds a query function and a FreeMarker method
 * named "var".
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

public class VariableModule implements IModule {
	public String getName() {
		return "系统变量";
	}

	public void init() {
		initAdapters();
		initDefaultRuntimeEntries();
		initQueryFunctions();
		initTemplateMethods();
	}
	/**
	 * Each adapter is keyed by its own getScope, so running this twice replaces the same entries.
	 */
	private void initAdapters(){
		VariableFactory.instance().registerAdapter(new SessionVariableAdapter());
		VariableFactory.instance().registerAdapter(new RequestVariableAdapter());
		VariableFactory.instance().registerAdapter(new GlobalVariableAdapter());
		VariableFactory.instance().registerAdapter(new RuntimeVariableAdapter());
		VariableFactory.instance().registerAdapter(new QueryVariableAdapter());
		VariableFactory.instance().registerAdapter(new RequestParamVariableAdapter());
		VariableFactory.instance().registerAdapter(new CacheVariableAdapter());
	}
	
	/**
	 * These become reachable as RU.CUR_TIME, RU.CUR_USER, RU.GUID and RU.SYS_CODE through Var.get.
	 */
	private void initDefaultRuntimeEntries(){
		RuntimeVariableAdapter.addEntry("CUR_TIME", new CurrentTimeEntry());
		RuntimeVariableAdapter.addEntry("CUR_USER", new CurrentUserEntry());
		RuntimeVariableAdapter.addEntry("GUID", new GUIDEntry());
		RuntimeVariableAdapter.addEntry("SYS_CODE", new SysCodeEntry());	
	}
	
	private void initQueryFunctions(){
		FunctionHelper.registerFunction(new VariableQueryFunction());
	}
	
	private void initTemplateMethods(){
		FreeMarkerUtil.registerDefaultMethod("var", new VariableTemplateMethod());
	}
	
}
