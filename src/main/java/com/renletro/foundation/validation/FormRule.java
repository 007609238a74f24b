/*
 * Describes the validation rule of a whole form: its code, its name, a validate flag and the field
 * rules it holds, keyed by field code. paramParsed fills only the three form-level attributes.
 * Field rules come in separately through addFieldRule.
 */
package com.renletro.foundation.validation;

import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;

import java.util.Collection;
import java.util.Map;

public class FormRule implements ParamStringUtil.ParamStringAdapter {

    private String code = "";
    private String name = "";
    /**
     * Off by default, unlike FormFieldRule, whose validate flag starts as true.
     */
    private boolean validate = false;
    private Map<String, FormFieldRule> fieldRules = new StringHashMap<FormFieldRule>(true);

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public void addFieldRule(FormFieldRule fieldRule) {
        // The key is the rule's code at the moment it is added. A second rule with the same code
        // replaces the first, and changing a code later does not move its entry.
        fieldRules.put(fieldRule.getCode(), fieldRule);
    }

    public void removeFieldRule(String code) {
        fieldRules.remove(code);
    }

    public FormFieldRule getFieldRule(String code) {
        return fieldRules.get(code);
    }

    public Collection<FormFieldRule> getFieldRules() {
        return fieldRules.values();
    }

    @Override
    public void paramParsed(String name, String value) {
        // Each branch unescapes its own value. Field-level names such as "type" or "pattern" fall
        // through and are ignored here.
        if ("code".equalsIgnoreCase(name)) {
            setCode(StringUtil.unescape(value));
        } else if ("name".equalsIgnoreCase(name)) {
            setName(StringUtil.unescape(value));
        } else if ("validate".equalsIgnoreCase(name)) {
            // The flag is true only when the unescaped text parses as true; anything else leaves
            // it false.
            Boolean v = StringUtil.getBoolean(StringUtil.unescape(value));
            setValidate(v != null && v);
        }
    }
}
