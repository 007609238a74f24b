/*
 * Converts a property's string value to a Long.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.engine.Context;

public class IntegerPropertyType implements IPropertyType<Long> {

    @Override
    public String getDescription() {
        return "数字类型";
    }

    @Override
    public String getName() {
        return "整数";
    }

    @Override
    public String getCode() {
        return "integer";
    }

    @Override
    public Long processValue(Property property, Context cxt) {
        // A null property gives null. The same StringUtil.getLong call backs validate, so one rule
        // decides both.
        if (property == null) {
            return null;
        }
        return StringUtil.getLong(property.getValue());
    }

    @Override
    public boolean validate(Property property) {
        if (property == null) {
            return true;
        }
        // Blank values are accepted. A non-blank value fails only when StringUtil.getLong returns
        // null for it.
        if (!StringUtil.isNull(property.getValue()) && StringUtil.getLong(property.getValue()) == null) {
            return false;
        }
        return true;
    }

}
