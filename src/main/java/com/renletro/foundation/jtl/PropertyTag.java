/*
 * Nested JSP tag that, when it ends, hands its name and value to an enclosing CommonTag, taking
 * the value from its body when no value attribute was set.
 */
package com.renletro.foundation.jtl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class PropertyTag extends BodyTagSupport {

	private String name = "";

	private String value;

	@Override
	public int doEndTag() throws JspException {
		try {
			Tag parent = getParent();
			if (parent != null) {
				if (value==null || value.isEmpty()) {
					BodyContent content = getBodyContent();
					value = content == null ? "" : content.getString();
				}
				if(parent instanceof CommonTag)
					((CommonTag)parent).setProperty(name, value);
			}
			return super.doEndTag();
		} finally {
			// Cleared so that a reused tag instance does not carry the previous value.
			value = null;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
