/*
 * Parses a property's string value as a date in the yyyy-MM-dd form.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.engine.Context;

import java.util.Date;

public class DatePropertyType implements IPropertyType<Date> {

    @Override
    public String getDescription() {
        return "格式 YYYY-MM-DD";
    }

    @Override
    public String getName() {
        return "日期";
    }

    @Override
    public String getCode() {
        return "date";
    }

    @Override
    public Date processValue(Property property, Context cxt) {
        // A null property gives null. The same StringUtil.getDate call backs validate, which
        // treats a null result as an unparseable value.
        if (property == null) {
            return null;
        }
        return StringUtil.getDate(property.getValue(), "yyyy-MM-dd");
    }

    @Override
    public boolean validate(Property property) {
        if (property == null) {
            return true;
        }
        // Blank values pass, so a date may be left empty. Only a non-blank value that parses to
        // null fails.
        if (!StringUtil.isNull(property.getValue()) && StringUtil.getDate(property.getValue(), "yyyy-MM-dd") == null) {
            return false;
        }
        return true;
    }

}
