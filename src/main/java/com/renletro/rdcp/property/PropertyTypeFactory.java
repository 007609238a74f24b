/*
 * Keeps a static registry that maps each type code to one shared type instance. The static block
 * fills it with the built-in types as soon as the class loads.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.StringHashMap;

import java.util.Map;

public class PropertyTypeFactory {

    private static Map<String, IPropertyType> propertyTypeMap = new StringHashMap<IPropertyType>();

    static {
        registerPropertyType(new IntegerPropertyType());
        registerPropertyType(new FloatPropertyType());
        registerPropertyType(new DatePropertyType());
        registerPropertyType(new TextPropertyType());
        registerPropertyType(new HtmlPropertyType());
        registerPropertyType(new FreeMarkerPropertyType());
        registerPropertyType(new ScriptPropertyType());
    }

    public static IPropertyType getPropertyType(String code) {
        // RefPropertyType treats a null result here as an unknown type and returns null.
        return propertyTypeMap.get(code);
    }

    private static void registerPropertyType(IPropertyType type) {
        if (type == null) {
            // A null type is ignored. A second type with the same code replaces the first.
            return;
        }
        propertyTypeMap.put(type.getCode(), type);
    }

}
