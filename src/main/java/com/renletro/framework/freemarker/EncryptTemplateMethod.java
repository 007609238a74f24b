/*
 * Template method that encodes its first argument according to a mode given as the second
 * argument, compared without regard to case. MD5 is the default and returns MD5Encryptor.encrypt
 * of the text. RSA_PUB encrypts the text with RSAUtil using the key file from the third argument,
 * or public.bin. An RSA failure is rethrown, so template processing stops.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.crypt.RSAUtil;
import com.renletro.foundation.utils.MD5Encryptor;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 加密处理，支持RSA和MD5方式
 *
 */
public class EncryptTemplateMethod implements TemplateMethodModel {

    @SuppressWarnings("rawtypes")
    public Object exec(List list) throws TemplateModelException {
        // Calling with no arguments yields an empty string, not null.
        if(list == null || list.size() == 0){
            return "";
        }
        String value = String.valueOf(list.get(0));
        String encodingType = "MD5";
        // The key file argument is read but only used in RSA_PUB mode.
        String publicFile = "public.bin";
        if(list.size() > 1){
            encodingType = String.valueOf(list.get(1));
        }
        if(list.size() > 2){
            publicFile = String.valueOf(list.get(2));
        }
        if("MD5".equalsIgnoreCase(encodingType)){
            return MD5Encryptor.encrypt(value);
        }
        else if("RSA_PUB".equalsIgnoreCase(encodingType)){
            try {
                return RSAUtil.encryptWithPubKey(value, publicFile) ;
            } catch (Exception ex) {
                throw new TemplateModelException(ex);
            }
        }
        // Unknown modes fall through here and return the plain input
        // unchanged.
        return value ;
    }

}
