/*
 * Template method that builds the text of a getParameter('code','func','default') script call. It
 * takes the code from the element config on top of PropertyTemplateMethod's per-thread stack, so
 * an element must have been pushed with setCurrent before the template calls it.
 */
package com.renletro.rdcp.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 生成动态的模板脚本，获取当前元素配置的参数信息
 *
 */
public class ElementFunctionParamTemplateMethod implements
		TemplateMethodModelEx {

	private static ElementFunctionParamTemplateMethod instance = new ElementFunctionParamTemplateMethod();

	public static ElementFunctionParamTemplateMethod getInstance(){
		return instance;
	}

	//参数：[func, ]exp
	public Object exec(List list) throws TemplateModelException {
		//当前元素配置
		String aliasCode = PropertyTemplateMethod.getCurrent().getCode();
		String func = (list.size() > 1) ? StringUtil.valueOf(list.get(0)): "";
		// With one argument it is the default and func is empty. With two they are func then
		// default, so ("f","d") gives ...'f','d'). Unlike the invoke method, the default is
		// quoted.
		String defaultVal = (list.size() > 1) ? StringUtil.valueOf(list.get(1)) :(list.size() > 0 ? StringUtil.valueOf(list.get(0)):"");

		return new StringBuilder().append("RDCP.getParameter('")
				.append(aliasCode).append("','").append(func).append("','").append(defaultVal).append("')").toString();
	}

}
