/*
 * Base for page templates, which describe themselves through a shared info object and render a
 * page as header HTML, a body supplied by each subclass, then footer HTML. The constructor seeds
 * the info with four default editable properties. process keeps the fixed header, body, footer
 * order around processBody.
 */
package com.renletro.rdcp.template;

import com.renletro.rdcp.AbstractElement;
import com.renletro.rdcp.config.TemplateConfig;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.property.Property;
import com.renletro.rdcp.property.PropertyInfo;
import com.renletro.rdcp.property.PropertyTypeFactory;

import java.io.Writer;

public abstract class AbstractTemplate extends AbstractElement<TemplateConfig> implements ITemplate {

	/**
	 * This anonymous info reports the concrete subclass name and defers author, version and child
	 * rules to this template. The field initializer runs before the constructor body, so the
	 * object already exists when initDefaultProperties fills it.
	 */
	protected AbstractTemplateInfo info = new AbstractTemplateInfo() {
		@Override
		public String getName() {
			return AbstractTemplate.this.getClass().getName();
		}

		@Override
		public String getAuthor() {
			return AbstractTemplate.this.getAuthor();
		}

		@Override
		public String getVersion() {
			return AbstractTemplate.this.getVersion();
		}

		@Override
		public boolean isChildAllowed(String child) {
			return AbstractTemplate.this.isChildAllowed(child);
		}
		
	};
	
	protected abstract String getAuthor();
	protected abstract String getVersion();
	
	public AbstractTemplate(){
		initDefaultProperties();
	}
	
	private void initDefaultProperties(){
		info.addPropertyInfo(new PropertyInfo("头部代码", "header",PropertyTypeFactory.getPropertyType("html")));
		info.addPropertyInfo(new PropertyInfo("尾部代码", "footer",PropertyTypeFactory.getPropertyType("html")));
		
		info.addPropertyInfo(new PropertyInfo("标题", "title",PropertyTypeFactory.getPropertyType("text")));
		info.addPropertyInfo(new PropertyInfo("备注", "note",PropertyTypeFactory.getPropertyType("text")));
	}
	
	@Override
	public AbstractTemplateInfo getInfo(){
		return this.info;
	}
	
	@Override
	public boolean isChildAllowed(String name){
		// Accepts "sector" in any letter case, plus whatever the base element allows.
		if("sector".equalsIgnoreCase(name) || super.isChildAllowed(name))
			return true;
		return false;
	}
	
	@Override
	public void process(Context cxt,Writer out) throws Exception {
		Property header = cxt.getProperty(this.getConfig().getCode(),"header");
		// The header value is rendered through the html property type and cast to String, so that
		// type must return text.
		out.write((String)PropertyTypeFactory.getPropertyType("html").processValue(header,cxt));
		processBody(cxt,out);
		Property footer = cxt.getProperty(this.getConfig().getCode(),"footer");
		out.write((String)PropertyTypeFactory.getPropertyType("html").processValue(footer,cxt));
	}
	
	protected abstract void processBody(Context cxt,Writer out) throws Exception ;

}
