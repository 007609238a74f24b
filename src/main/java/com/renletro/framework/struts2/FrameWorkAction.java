/*
 * Framework actions whose public getters are reached through BaseAction's method parameter.
 * getValidateRules returns a form's validation rules and getAllDataSource returns matching data
 * source names; both return non-String values, so execute wraps them as JSON. With no method
 * parameter, defaultAction returns null and no view is rendered.
 */
package com.renletro.framework.struts2;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.validation.FormFieldRule;
import com.renletro.foundation.validation.FormRule;
import com.renletro.foundation.validation.FormValidator;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.DataSourceMappingConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 框架提供的功能性Action的父类
 * 
 */
public class FrameWorkAction extends BaseAction{

	@Override
	protected String defaultAction() throws Exception{
		return null;
	}
	
	/**
	 * 取得当前需要使用的表单验证规则的名称.
	 */
	public String getValidateRule(){
		// Matches the request parameter name from which getValidateRules reads the form name.
		return "rule";
	}
	
	/**
	 * 取表单验证规则,Json格式
	 */
	public Map getValidateRules() throws Exception{
		//取表单的名称
		String formName = request.getParameter("rule");
		//取当前的系统的名称
		String sysCode = request.getParameter("_sysCode");
		// A blank _sysCode falls back to the application's own system code.
		if(StringUtil.isNull(sysCode)){
			sysCode = ApplicationManager.getSystemCode();
		}
		FormRule formRule = FormValidator.getFormRule(sysCode,formName);
		Collection<FormFieldRule> fieldRules = formRule.getFieldRules();
		Map<String,Object> map = new HashMap<String,Object>();
		List list = new ArrayList();
		for(FormFieldRule field:fieldRules){
			Map<String,Object> mapField = new HashMap<String, Object>();
			// Booleans are sent as the strings true or false, so the client sees e.g.
			// "validate":"true".
			mapField.put("validate", String.valueOf(field.isValidate()));
			mapField.put("nullable", String.valueOf(field.isNullable()));
			mapField.put("type", field.getType());
			mapField.put("constraint", field.getConstraint());
			mapField.put("name", field.getName());
			mapField.put("pattern", field.getPattern());
			mapField.put("code", field.getCode());
			mapField.put("nullmessage", field.getNullMessage());
			mapField.put("invalidmessage", field.getInvalidMessage());
			list.add(mapField);
		}
		map.put("fields", list);
		return map;
	}
	
	/**
	 * 取系统的所有可用数据源
	 */
	public String[] getAllDataSource(){
		String[] ds = DataSourceMappingConfig.getAllDS();
		// Sorting happens before filtering, so both the full and the filtered arrays come out
		// sorted.
		Arrays.sort(ds);
		String name = request.getParameter("dsName");
		if(StringUtil.isNull(name)){
			return ds;
		}
		name = name.toUpperCase();
		List<String> dsList = new ArrayList<String>();
		for(String d : ds){
			// Case-insensitive substring match: with sorted names CMS, Main, Report and dsName
			// "m", the upper-cased key M keeps CMS and Main.
			if(d.toUpperCase().indexOf(name) != -1){
				dsList.add(d);
			}
		}
		return dsList.toArray(new String[dsList.size()]);
	}
}
