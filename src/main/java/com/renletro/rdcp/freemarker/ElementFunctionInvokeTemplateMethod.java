/*
 * Template method that turns its arguments into the text of a script call,
 * invokeElement('code','func',param), and returns it as a string; code is required.
 */
package com.renletro.rdcp.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 生成动态的模板脚本，调用指定的配置项的代码
 *
 */
public class ElementFunctionInvokeTemplateMethod implements
		TemplateMethodModelEx {

	//参数：code[, func], param
	public Object exec(List list) throws TemplateModelException {
		String aliasCode = (list.size() > 0) ? StringUtil.valueOf(list.get(0)):null;
		String func = (list.size() > 2) ? StringUtil.valueOf(list.get(1)): "";
		// With three arguments they are code, func and param. With two, the second is param and
		// func is empty, so ("a","x") gives RDCP.invokeElement('a','',x). param is appended
		// unquoted, so it lands in the script as an expression.
		String param = (list.size() > 2) ? StringUtil.valueOf(list.get(2)) :(list.size() > 1 ? StringUtil.valueOf(list.get(1)):"");

		if (StringUtil.isNull(aliasCode))
			throw new TemplateModelException("必须传入code参数");

		return new StringBuilder().append("RDCP.invokeElement('")
				.append(aliasCode).append("','").append(func).append("',").append(param).append(")").toString();
	}

}
