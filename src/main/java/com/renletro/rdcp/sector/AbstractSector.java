/*
 * Base for page sectors. Each instance creates its own AbstractSectorInfo, whose name, author,
 * version and child rule delegate back to the sector. The constructor registers eleven standard
 * properties on it. process writes the evaluated "header" script, then the subclass body, then the
 * evaluated "footer" script, reading both scripts from the context under the sector's config code.
 */
package com.renletro.rdcp.sector;

import com.renletro.rdcp.AbstractElement;
import com.renletro.rdcp.config.SectorConfig;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.property.Property;
import com.renletro.rdcp.property.PropertyInfo;
import com.renletro.rdcp.property.PropertyTypeFactory;

import java.io.Writer;

public abstract class AbstractSector extends AbstractElement<SectorConfig> implements ISector {

	/**
	 * The info delegates at call time, so subclass overrides apply; getName gives the runtime
	 * class name, for example FreeMarkerSector's full name.
	 */
	protected AbstractSectorInfo info = new AbstractSectorInfo(){
		
		@Override
		public String getName() {
			return AbstractSector.this.getClass().getName();
		}

		@Override
		public String getAuthor() {
			return AbstractSector.this.getAuthor();
		}

		@Override
		public String getVersion() {
			return AbstractSector.this.getVersion();
		}

		@Override
		public boolean isChildAllowed(String child) {
			return AbstractSector.this.isChildAllowed(child);
		}
		
	};
	
	/**
	 * Field initializers run before this body, so info already exists when the default properties
	 * are added.
	 */
	public AbstractSector() {
		this.initDefaultProperties();
	}
	 
	/**
	 * Header and footer use the "html" editor, and the flag-like text properties use the "bool"
	 * editor. Only SectorStyle carries a description.
	 */
	private void initDefaultProperties() {
		info.addPropertyInfo(new PropertyInfo("头部代码", "header", PropertyTypeFactory.getPropertyType("script")).setEditor("html"));
		info.addPropertyInfo(new PropertyInfo("尾部代码", "footer", PropertyTypeFactory.getPropertyType("script")).setEditor("html"));
		info.addPropertyInfo(new PropertyInfo("高度", "height", PropertyTypeFactory.getPropertyType("float")));
		info.addPropertyInfo(new PropertyInfo("百分比高度", "percentheight", PropertyTypeFactory.getPropertyType("text")).setEditor("bool"));
		info.addPropertyInfo(new PropertyInfo("宽度", "width", PropertyTypeFactory.getPropertyType("float")));
		info.addPropertyInfo(new PropertyInfo("百分比宽度", "percentwidth", PropertyTypeFactory.getPropertyType("text")).setEditor("bool"));
		info.addPropertyInfo(new PropertyInfo("备注", "note", PropertyTypeFactory.getPropertyType("text")));
		info.addPropertyInfo(new PropertyInfo("隐藏", "hidden", PropertyTypeFactory.getPropertyType("text")).setEditor("bool"));
		info.addPropertyInfo(new PropertyInfo("区域自定义样式","SectorStyle", PropertyTypeFactory.getPropertyType("html"),"填写的内容将整合到外层DIV的STYLE属性"));
		info.addPropertyInfo(new PropertyInfo("区域样式名","SectorClass", PropertyTypeFactory.getPropertyType("text")));
		info.addPropertyInfo(new PropertyInfo("是否使用区域边框","HasSectorBorder", PropertyTypeFactory.getPropertyType("text")).setEditor("bool"));
	}

	public AbstractSectorInfo getInfo() {		
		return info;
	}
	
	/**
	 * The header and footer values are read from the context on each render, not from the
	 * registered property info, and they surround whatever processBody writes.
	 */
	public void process(Context cxt, Writer out) throws Exception {
		Property header = cxt.getProperty(getConfig().getCode(), "header");
		out.write((String)PropertyTypeFactory.getPropertyType("script").processValue(header, cxt));
		this.processBody(cxt, out);
		Property footer = cxt.getProperty(getConfig().getCode(), "footer");
		out.write((String)PropertyTypeFactory.getPropertyType("script").processValue(footer, cxt));
	}
	
	abstract protected void processBody(Context cxt, Writer out) throws Exception;
	
	abstract protected String getAuthor();
	
	abstract protected String getVersion();
}
