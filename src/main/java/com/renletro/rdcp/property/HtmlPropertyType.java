/*
 * Handles values exactly as plain text; only the display name and the code html differ.
 */
package com.renletro.rdcp.property;

public class HtmlPropertyType extends TextPropertyType {

    @Override
    public String getName() {
        return "HTML文本";
    }

    @Override
    public String getCode() {
        return "html";
    }
}
