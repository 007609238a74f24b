/*
 * Describes one property definition: its display name, code and type, plus editing metadata such
 * as required, format, options, default, group and editor. Most setters return this, so calls can
 * be chained. Identity rests only on the code, compared without regard to case, and equals also
 * accepts a plain String code, which lets lookups work by code alone.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.StringUtil;

public class PropertyInfo {

    private String name;

    private String code;

    private IPropertyType type;

    private String description;

    private boolean required;

    private String format;

    private String options;

    /**
     * Starts as "" and getDefaultValue maps a later null back to "", so callers never get null
     * from the getter.
     */
    private String defaultValue = "";

    private String group;
    
    private String editor;

    /**
     * The shorter constructors all end here. They default required to false and format to "", and
     * two of them reuse the name as the description.
     */
    public PropertyInfo(String name, String code, IPropertyType type, String description, boolean required, String format) {
        this.name = name;
        this.code = code;
        this.type = type;
        this.description = description;
        this.required = required;
        this.format = format;
    }

    public PropertyInfo(String name, String code, IPropertyType type, String description) {
        this(name, code, type, description, false, "");
    }

    public PropertyInfo(String name, String code, IPropertyType type, boolean required) {
        this(name, code, type, name, required, "");
    }

    public PropertyInfo(String name, String code, IPropertyType type) {
        this(name, code, type, name);
    }

    public String getName() {
        return name;
    }

    public PropertyInfo setName(String name) {
        this.name = name;
        return this;
    }

    public IPropertyType getType() {
        return type;
    }

    public PropertyInfo setType(IPropertyType type) {
        this.type = type;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PropertyInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public PropertyInfo setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a chain.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    public String getCode() {
        return code;
    }

    public PropertyInfo setCode(String code) {
        this.code = code;
        return this;
    }

    public String getOptions() {
        return options;
    }

    public PropertyInfo setOptions(String options) {
        this.options = options;
        return this;
    }

    public String getDefaultValue() {
        return defaultValue == null ? "" : defaultValue;
    }

    public PropertyInfo setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public PropertyInfo setGroup(String group) {
        this.group = group;
        return this;
    }
    
    public String getEditor() {
    	// A blank or unset editor falls back to the type's code; for example, a DatePropertyType
    	// with no editor gives "date".
    	return StringUtil.isNull(editor) ? type.getCode() : editor;
    }
    
    public PropertyInfo setEditor(String editor) {
    	this.editor = editor;
    	return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof PropertyInfo) {
            // Codes are compared ignoring case, so a PropertyInfo with code "date" equals one with
            // "DATE" and also equals the String "Date".
            return code.equalsIgnoreCase(((PropertyInfo) obj).code);
        } else if (obj instanceof String) {
            return code.equalsIgnoreCase((String) obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0.
        if (code == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < code.length(); i++) {
            // Each char is folded through upper then lower case, so codes differing only in case
            // hash alike, matching equalsIgnoreCase. For example, "Ab" and "aB" both give 31*97+98
            // = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(code.charAt(i)));
        }
        return h;
    }

}
