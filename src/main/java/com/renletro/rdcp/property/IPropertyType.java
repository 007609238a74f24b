/*
 * Contract for a property type: display strings, a lookup code, conversion of a property's value
 * into T within a context, and a validity check.
 */
package com.renletro.rdcp.property;

import com.renletro.rdcp.engine.Context;

public interface IPropertyType<T> {

    public String getDescription();

    public String getName();

    public String getCode();

    public T processValue(Property property, Context cxt);

    public boolean validate(Property property);

}
