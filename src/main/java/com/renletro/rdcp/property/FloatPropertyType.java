/*
 * Converts a property's string value to a Double.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.engine.Context;

public class FloatPropertyType implements IPropertyType<Double> {

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getName() {
        return "浮点数";
    }

    @Override
    public String getCode() {
        return "float";
    }

    @Override
    public Double processValue(Property property, Context cxt) {
        // A null property gives null. The same StringUtil.getDouble call backs validate, so one
        // rule decides both.
        if (property == null) {
            return null;
        }
        return StringUtil.getDouble(property.getValue());
    }

    @Override
    public boolean validate(Property property) {
        if (property == null) {
            return true;
        }
        // Blank values are accepted. A non-blank value fails only when StringUtil.getDouble
        // returns null for it.
        if (!StringUtil.isNull(property.getValue()) && StringUtil.getDouble(property.getValue()) == null) {
            return false;
        }
        return true;
    }

}
