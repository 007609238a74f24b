/*
 * Supplies system variables as field values. init stores a variable name, and getValue first looks
 * for an adapter registered under that name and then for a global value. Both registries are
 * static maps shared by every instance, and the static block loads the five adapters from
 * SysVarAdapters. Eval type is always 0, so editors evaluate the value at input time.
 */
package com.renletro.rdcp.modeling.impl;

import com.renletro.rdcp.modeling.Field;
import com.renletro.rdcp.modeling.IFieldSource;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统变量作为字段的输入
 * 
 */
public class SysVarFieldSource implements IFieldSource {

	/**
	 * Values added with registerGlobalVar; read only when no adapter has the same name.
	 */
	private static Map<String, Object> GLOBAL_VAR_MAP = new HashMap<String, Object>();

	/**
	 * Adapters keyed by getName; registering another adapter under an existing name replaces the
	 * earlier one.
	 */
	private static Map<String, ISysVarAdapter> VAR_ADAPTERS = new HashMap<String, ISysVarAdapter>();

	static {
		registerVarAdapters(new SysVarAdapters.CurrentUserAdapter());
		registerVarAdapters(new SysVarAdapters.CurrentUserAccountAdapter());
		registerVarAdapters(new SysVarAdapters.CurrentUserNameAdapter());
		registerVarAdapters(new SysVarAdapters.CurrentTimeAdapter());
		registerVarAdapters(new SysVarAdapters.CurrentUserIDAdapter());
	}

	/**
	 * The variable this instance resolves, set by init; for example, init("CUR_USER_ACCOUNT")
	 * selects the account adapter.
	 */
	private String varName;

	/**
	 * An unknown name yields "", while the built-in user adapters return null.
	 */
	public String getDefaultConfig() {

		ISysVarAdapter adpt = VAR_ADAPTERS.get(varName);
		if (adpt != null) {
			return adpt.getDefaultConfig();
		}
		return "";
	}

	public void init(String params) {
		varName = params;
	}

	public int getEvalType(Field field) {
		return 0;
	}

	public Object getValue(Field field, Map<String, Object> params)
			throws Exception {
		// For example, "CUR_TIME" goes to the time adapter; "ORG" after registerGlobalVar("ORG",
		// x) gives x; a name in neither registry gives null.
		ISysVarAdapter adpt = VAR_ADAPTERS.get(varName);
		if (adpt != null) {
			return adpt.getValue(field, params);
		}
		return GLOBAL_VAR_MAP.get(varName);
	}

	// ////////////////// APIs ///////////////////////

	/**
	 * 注册全局变量
	 * 
	 * @param name
	 * @param val
	 */
	public static void registerGlobalVar(String name, Object val) {
		GLOBAL_VAR_MAP.put(name, val);
	}

	/**
	 * 注册变量适配器
	 */
	public static void registerVarAdapters(ISysVarAdapter adpt) {
		// A null adapter is ignored and no entry is added.
		if (adpt == null) {
			return;
		}
		VAR_ADAPTERS.put(adpt.getName(), adpt);
	}

	/**
	 * 变量适配器接口
	 * 
	 */
	public interface ISysVarAdapter {
		/**
		 * 获取默认的配置信息
		 * 
		 * @return
		 */
		String getDefaultConfig();

		/**
		 * 获取适配的变量名称
		 * 
		 * @return
		 */
		String getName();

		/**
		 * 如何获取其值
		 * 
		 * @param params
		 * @return
		 * @throws Exception
		 */
		Object getValue(Field f, Map<String, Object> params) throws Exception;
	}

}
