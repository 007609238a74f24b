/*
 * Passes a property's raw string through unchanged and accepts every value.
 */
package com.renletro.rdcp.property;

import com.renletro.rdcp.engine.Context;

public class TextPropertyType implements IPropertyType<String> {

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getName() {
        return "文本";
    }

    @Override
    public String getCode() {
        return "text";
    }

    @Override
    public String processValue(Property property, Context cxt) {
        // A null property or a null value both come back as "", never null.
        return property == null ? "" : (property.getValue() == null ? "" : property.getValue());
    }

    @Override
    public boolean validate(Property property) {
        return true;
    }

}
