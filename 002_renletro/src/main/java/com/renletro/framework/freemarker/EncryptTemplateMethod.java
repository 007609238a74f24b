/*
 * Template method that returns the MD5Encryptor result for the text form of its first argument.
 * The optional second argument names the method; it defaults to MD5 and matches in any letter
 * case. Any other name returns the text unchanged.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.utils.MD5Encryptor;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 加密方法
 *
 */
public class EncryptTemplateMethod implements TemplateMethodModel {

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List list) throws TemplateModelException {
        // No arguments yields an empty string rather than an error.
        if(list == null || list.size() == 0){
            return "";
        }
        
        // String.valueOf turns a null argument into the text "null", which is then encrypted.
        String val = String.valueOf(list.get(0));	//原文
        String way = "MD5";	//默认加密方式
        if(list.size() > 1){
        	way = String.valueOf(list.get(1));
        }
        
        if("MD5".equalsIgnoreCase(way)){
        	return MD5Encryptor.encrypt(val);
        }else{
        	return val;
        }
    }

}
