/*
 * Template method that converts the text of its first argument with StringUtil.changeEncoding and
 * then applies StringUtil.escape. The source and target charsets are optional and both default to
 * UTF-8.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 转换编码后进行escape的方法
 *
 */
public class EscapeTemplateMethod implements TemplateMethodModel {

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {
        if(list == null || list.size() == 0){
            return "";
        }

        String originalCharset = "UTF-8";	//原始编码
        String targetCharset = "UTF-8";	//目标编码
        // Arguments are positional: the second is the source charset and the third the target.
        // escape(x, 'GBK') therefore converts from GBK to UTF-8.
        if(list.size() > 1){
        	originalCharset = String.valueOf(list.get(1));
        }
        if(list.size() > 2){
        	targetCharset = String.valueOf(list.get(2));
        }
        
        String val = String.valueOf(list.get(0));	//原文
        val = StringUtil.changeEncoding(val, originalCharset, targetCharset);	//转换编码
        return StringUtil.escape(val);

    }

}
