/*
 * Base for configurable elements that hold a typed configuration object and turn "property" child
 * tags into property descriptions on the element's info. Subclasses supply the info through
 * getInfo, and addCustomElement writes into whatever it returns, so added properties persist only
 * if getInfo returns the same instance each time.
 */
package com.renletro.rdcp;

import com.renletro.rdcp.config.CustomElement;
import com.renletro.rdcp.config.IConfigElement;
import com.renletro.rdcp.property.PropertyInfo;
import com.renletro.rdcp.property.PropertyTypeFactory;

public abstract class AbstractElement<T extends IConfigElement> implements IElement{
	protected T config;

	public void addCustomElement(CustomElement ele) {
		// Tags other than "property" are ignored; the name match ignores case.
		if("property".equalsIgnoreCase(ele.getName())) {
			String name = ele.getAttribute("name");
			String type = ele.getAttribute("type");
			String dataType = ele.getAttribute("code");
			String options = ele.getAttribute("options");
			// Only the text "true", in any case, makes the property required; a missing attribute
			// gives not required.
			String required = ele.getAttribute("required");
			String editor = ele.getAttribute("editor");
			String group = ele.getAttribute("group");
			String defVal= ele.getAttribute("default");
			String desc = ele.getContent();
			getInfo().addPropertyInfo(new PropertyInfo(name, dataType, 
					PropertyTypeFactory.getPropertyType(type))
					.setDescription(desc)
					.setOptions(options)
					.setRequired("true".equalsIgnoreCase(required))
					.setEditor(editor)
					.setGroup(group)
					.setDefaultValue(defVal));
		}
		
	}
	
	/**
	 * Accepts property, description and api child tags, case-insensitively, and refuses every
	 * other name.
	 */
	public boolean isChildAllowed(String name) {
		if("property".equalsIgnoreCase(name) || 
				"description".equalsIgnoreCase(name) || "api".equalsIgnoreCase(name))
			return true;
		else 
			return false;
	}

	/**
	 * The cast to T is unchecked, so a config of the wrong type is not caught here but only where
	 * it is later used as T.
	 */
	public void setConfig(IConfigElement config) {
		setEleConfig((T) config);
	}
	
	protected void setEleConfig(T config) {
		this.config = config;
	}

	public T getConfig() {
		return config;
	}
	
	public abstract AbstractElementInfo getInfo();
	
}
