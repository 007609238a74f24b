/*
 * Template method that decrypts its first argument with RSAUtil's private-key routine when the
 * mode allows it. The mode is the second argument, compared without regard to case, and defaults
 * to RSA_PRI. The key file is the third argument or private.bin. Any other mode returns the input
 * text unchanged.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.crypt.RSAUtil;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 逆向解密处理，支持RSA方式
 *
 */
public class DecryptTemplateMethod implements TemplateMethodModel {

    public Object exec(List list) throws TemplateModelException {

        // Calling with no arguments yields an empty string, not null.
        if(list == null || list.size() == 0){
            return "";
        }
        // String.valueOf turns a null argument into the text "null".
        String value = String.valueOf(list.get(0));
        String encodingType = "RSA_PRI";
        String privateFile = "private.bin";
        if(list.size() > 1){
            encodingType = String.valueOf(list.get(1));
        }
        if(list.size() > 2){
            privateFile = String.valueOf(list.get(2));
        }
        if("RSA_PRI".equalsIgnoreCase(encodingType)){
            try {
                return RSAUtil.decryptWithPriKey(value, privateFile) ;
            } catch (Exception ex) {
                // A decryption exception is only printed, and control falls through to return the
                // input unchanged.
                ex.printStackTrace();
            }
        }
        return value ;
    }

}
