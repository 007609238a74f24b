/*
 * Declares a lookup of a FormRule by application code and form name, plus an isCache flag.
 */
package com.renletro.foundation.validation;

public interface IFormRuleAdapter {
    public FormRule getFormRule(String appCode, String formName);

    boolean isCache();
}
