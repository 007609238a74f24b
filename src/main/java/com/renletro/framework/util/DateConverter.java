/*
 * Commons BeanUtils Converter for java.util.Date that passes Date instances through unchanged and
 * parses anything else from its toString form with DateUtil.getDate.
 */
package com.renletro.framework.util;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

public final class DateConverter
    implements Converter
{

    private Object defaultValue;
    private boolean useDefault;

    public DateConverter()
    {
        defaultValue = null;
        useDefault = false;
    }

    public DateConverter(Object defaultValue)
    {
        this.defaultValue = defaultValue;
        useDefault = true;
    }

    /**
     * Null, the empty string, or any exception from parsing returns the constructor's default, if
     * one was given, and otherwise throws ConversionException; the no-argument form therefore
     * throws in each of these cases.
     */
    public Object convert(Class type, Object value)
    {
        if(value == null || "".equals(value))
        {
            if(useDefault)
                return defaultValue;
            else
                throw new ConversionException("No value specified");
        }
        if(value instanceof java.util.Date)
            return value;
        try
        {
            return DateUtil.getDate(value.toString());
        }
        catch(Exception e)
        {
            if(useDefault)
                return defaultValue;
            else
                throw new ConversionException(e);
        }
    }
}
