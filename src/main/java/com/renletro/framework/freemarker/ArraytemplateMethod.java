/*
 * Template method array(sequence, index) that returns one element of a SimpleSequence. The index
 * is parsed from its text form, and a missing or unparseable index is an error. Any first argument
 * that is not a SimpleSequence is returned as it is, though the index is still checked first.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 将数组的元素转换为对象
 *
 */
public class ArraytemplateMethod implements TemplateMethodModelEx {

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {
        if(list == null || list.size() < 2){
            throw new TemplateModelException("参数不足，使用方法: array(数组,下标)");
        }

        Object obj = list.get(0);	//数组

        Object idx = list.get(1);	//元素下标
        if(idx == null){
            throw new TemplateModelException("请传入合法的下标");
        }
        
        // Going through String.valueOf lets a numeric or string index both parse, so "2" becomes
        // 2.
        Integer idxInt = StringUtil.getInt(String.valueOf(idx));
        if(idxInt == null){
            throw new TemplateModelException("请传入合法的下标");
        }
        
        if(obj instanceof SimpleSequence){
        	return ((SimpleSequence)obj).get(idxInt);	//从数组中取出值
        }else{
        	return obj;
        }
 	}

}
