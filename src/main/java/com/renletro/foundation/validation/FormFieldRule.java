/*
 * Holds the validation settings for a single form field and fills them from name/value pairs
 * passed to paramParsed through the ParamStringUtil adapter. Each recognised name maps to one
 * setter, with flags and numbers parsed from text first. getLength falls back to the constraint
 * value when no length has been set.
 */
package com.renletro.foundation.validation;

import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.StringUtil;

public class FormFieldRule implements ParamStringUtil.ParamStringAdapter {

    /**
     * Values that the type field is meant to hold. paramParsed stores whatever text it is given,
     * without checking it against these.
     */
    public static final String TYPE_TEXT = "STRING";
    public static final String TYPE_NUMBER = "NUMBER";
    public static final String TYPE_LONG_DATE = "DATETIME";
    public static final String TYPE_SHORT_DATE = "DATE";
    public static final String TYPE_TIME = "TIME";

    private String code = "";
    private String name = "";
    /**
     * Validation is on by default, but a "validate" pair whose value StringUtil.getBoolean cannot
     * read turns it off.
     */
    private boolean validate = true;
    private boolean nullable = false;
    private String type = TYPE_TEXT;
    /**
     * Starts at 0; paramParsed stores -1 here when StringUtil.getInt yields null for the given
     * text.
     */
    private int constraint;
    private String pattern = "";
    private String invalidMessage = "";
    private String nullMessage = "";
    /**
     * These three stay null until set, and paramParsed can set length and occurrence back to null
     * when the text is not an integer.
     */
    private String defaultValue;
    private Integer length;
    private Integer occurrence;

    public String getCode() {
        return code;
    }

    public void setCode(String fieldName) {
        this.code = fieldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String fieldDesc) {
        this.name = fieldDesc;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean require) {
        this.nullable = require;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getConstraint() {
        return constraint;
    }

    public void setConstraint(int constraint) {
        this.constraint = constraint;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String ruleMessage) {
        this.invalidMessage = ruleMessage;
    }

    public String getNullMessage() {
        return nullMessage;
    }

    public void setNullMessage(String nullMessage) {
        this.nullMessage = nullMessage;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(Integer occurrence) {
        this.occurrence = occurrence;
    }

    public Integer getLength() {
        // An unset length falls back to the constraint. For example, constraint 20 with no length
        // gives 20, and a length of 8 gives 8.
        if (length == null) return getConstraint();
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    @Override
    public void paramParsed(String name, String value) {
        // The value is unescaped once, before any branch, so every setter below receives the
        // unescaped text.
        value = StringUtil.unescape(value);
        // Names are matched without regard to case, and names that match no branch are ignored. A
        // repeated name overwrites the earlier value.
        if ("code".equalsIgnoreCase(name)) {
            setCode(value);
        } else if ("name".equalsIgnoreCase(name)) {
            setName(value);
        } else if ("type".equalsIgnoreCase(name)) {
            setType(value);
        } else if ("nullable".equalsIgnoreCase(name)) {
            // Only a parsed TRUE sets the flag, so a null result from getBoolean counts as false.
            Boolean b = StringUtil.getBoolean(value);
            setNullable(b != null && b);
        } else if ("validate".equalsIgnoreCase(name)) {
            Boolean b = StringUtil.getBoolean(value);
            setValidate(b != null && b);
        } else if ("constraint".equalsIgnoreCase(name)) {
            Integer i = StringUtil.getInt(value);
            // A value that is not an integer becomes -1, not the default 0.
            setConstraint(i == null ? -1 : i);
        } else if ("pattern".equalsIgnoreCase(name)) {
            setPattern(value);
        } else if ("invalidmessage".equalsIgnoreCase(name)) {
            setInvalidMessage(value);
        } else if ("nullmessage".equalsIgnoreCase(name)) {
            setNullMessage(value);
        } else if ("default".equalsIgnoreCase(name)) {
            setDefaultValue(value);
        } else if ("occurrence".equalsIgnoreCase(name)) {
            // Unlike constraint, an unreadable value is kept as null, with no -1 substitute.
            setOccurrence(StringUtil.getInt(value));
        } else if ("length".equalsIgnoreCase(name)) {
            setLength(StringUtil.getInt(value));
        }
    }
}
