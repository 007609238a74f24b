/*
 * Template method json(text, path) that returns the value JsonPath.read finds at path in the JSON
 * text. A ParseException is rethrown as a TemplateModelException with the cause kept.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.jsonpath.JsonPath;
import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.text.ParseException;
import java.util.List;

/**
 * 解析json数据
 *
 *
 */
public class JSonTemplateMethod implements TemplateMethodModelEx{

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {

		// Fewer than two arguments is an error, and extra arguments are ignored.
		if(list.size() < 2){
			throw new TemplateModelException("必需提供两个参数，如 ${json('a:{...}',$.a)}");
		}
		String json = StringUtil.valueOf(list.get(0));
		String path = StringUtil.valueOf(list.get(1));
		try {
			return JsonPath.read(json, path);
		} catch (ParseException e) {
			throw new TemplateModelException("解析Json数据发生错误",e);
		}
	}

}
