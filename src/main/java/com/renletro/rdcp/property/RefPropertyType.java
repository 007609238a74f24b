/*
 * Resolves a value of the form "id.name" to another property in the context. It returns that
 * property's value as processed by the referenced property's own type.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.engine.Context;

public class RefPropertyType implements IPropertyType {

    /**
     * Word characters, a dot, then word characters again; used only by validate.
     */
    private String PATTERN = "\\w+\\.\\w+";

    @Override
    public String getDescription() {
        return "引用属性";
    }

    @Override
    public String getName() {
        return "属性引用";
    }

    @Override
    public String getCode() {
        return "reference";
    }

    @Override
    public Object processValue(Property property, Context cxt) {
        if (property == null) {
            return null;
        }
        String val = property.getValue();
        if (StringUtil.isNull(val)) {
            return null;
        }
        // Splits at the first dot: "header.title" gives id "header" and name "title".
        int index = val.indexOf(".");
        if (index == -1) {
            return null;
        }
        String id = val.substring(0, index);
        String name = val.substring(index + 1);
        Property refProperty = cxt.getProperty(id, name);
        // Each failed step returns null rather than throwing: no dot, no such property, or no
        // registered type for its type code.
        if (refProperty == null) {
            return null;
        }
        IPropertyType refType = PropertyTypeFactory.getPropertyType(refProperty.getType());
        if (refType == null) {
            return null;
        }
        return refType.processValue(refProperty, cxt);
    }

    @Override
    public boolean validate(Property property) {
        if (property != null && !StringUtil.isNull(property.getValue())) {
            // Blank values pass; any other value must satisfy PATTERN.
            return StringUtil.matchPattern(property.getValue(), PATTERN);
        }
        return true;
    }

}
