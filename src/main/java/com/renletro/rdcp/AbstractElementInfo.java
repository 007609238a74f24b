/*
 * Keeps an element's property descriptions together with a list of hidden property codes, and
 * filters hidden codes out on every path that adds or replaces properties. Hiding is sticky: a
 * code passed to removeProperties drops existing entries with that code and blocks later additions
 * of it.
 */
package com.renletro.rdcp;

import com.renletro.rdcp.property.PropertyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * AbstractElementInfo <br>
 * 
 */
public abstract class AbstractElementInfo implements IElementInfo {
	private List<PropertyInfo> propertyInfos = new ArrayList<PropertyInfo>();
	private List<String> hiddenProperties = new ArrayList<String>();

	@Override
	public void removeProperties(String... code){
		// Hidden codes accumulate across calls and are never cleared.
		hiddenProperties.addAll(Arrays.asList(code));
		if(propertyInfos != null){
			removeHidden(propertyInfos);
		}
	}
	@Override
	public List<PropertyInfo> getPropertyInfos() {
		return propertyInfos;
	}

	/**
	 * The given list is kept, not copied, and filtered in place, so hidden entries also disappear
	 * from the caller's list.
	 */
	public void setPropertyInfos(List<PropertyInfo> propertyInfos) {
		this.propertyInfos = propertyInfos;
		removeHidden(this.propertyInfos);
	}
	
	/**
	 * The argument is filtered in place before merging; when no list exists yet it is adopted as
	 * is.
	 */
	public void addPropertyInfos(List<PropertyInfo> propertyInfos){
		removeHidden(propertyInfos);
		if(this.propertyInfos == null){
			this.propertyInfos = propertyInfos;
		}else{
			this.propertyInfos.addAll(propertyInfos);
		}
	}
	
	public void addPropertyInfo(PropertyInfo propertyInfo){
		if(hiddenProperties.contains(propertyInfo.getCode())) return;
		if(propertyInfos == null){
			propertyInfos = new ArrayList<PropertyInfo>();
		}
		propertyInfos.add(propertyInfo);
	}

	/**从列表中去掉编码已被隐藏的属性
	 */
	private void removeHidden(List<PropertyInfo> list){
		for(Iterator<PropertyInfo> it = list.iterator(); it.hasNext();){
			if(hiddenProperties.contains(it.next().getCode())){
				it.remove();
			}
		}
	}
}
