/*
 * Describes an element for its users: name, author, version, property descriptions, which property
 * codes to hide, and which child tags it accepts.
 */
package com.renletro.rdcp;

import com.renletro.rdcp.property.PropertyInfo;

import java.util.List;

/**
 * 控件信息接口 <br>
 * 用于定义控件的使用说明 <br>
 * 
 */
public interface IElementInfo {
	public String getName();
	public String getAuthor();
	public String getVersion();
	
	public void removeProperties(String... code);
	
	/**获取属性信息列表
	 * @return  List<PropertyInfo> 属性信息列表
	 */
	public List<PropertyInfo> getPropertyInfos();
	
	public boolean isChildAllowed(String name);
	
}
