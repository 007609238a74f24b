/*
 * Root template node. getElements flattens this node and every nested sector, depth first with the
 * template itself first, into a new list; getElement searches that list for the first matching
 * code.
 */
package com.renletro.rdcp.config;

import com.alibaba.fastjson.annotation.JSONField;
import com.renletro.rdcp.template.ITemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 模板（容器）配置，定义XML的根节点 template，其下为各级分区
 */
public class TemplateConfig extends TemplateElementConfig {
	public static final String TAG = "template";

	@Override
	public String getTagName() {
		return TAG;
	}
	
	@Override
	@JSONField(serialize=false)
	public ITemplate getElementObject() {
		return (ITemplate) super.getElementObject();
	}
	
	/**
	 * 按编码在模板及其所有分区中查找元素配置，找不到时返回null
	 * @param code
	 * @return
	 */
	public TemplateElementConfig getElement(String code) {
		if(code == null)
			return null;
		// The list is rebuilt on each call; when codes repeat, the earliest node in depth-first
		// order is returned, and a null code finds nothing.
		for(TemplateElementConfig e : getElements()) {
			if(code.equals(e.getCode()))
				return e;
		}
		return null;
	}
	
	/**
	 * 模板自身及其下所有层级的分区
	 * @return
	 */
	@JSONField(serialize=false)
	public Collection<TemplateElementConfig> getElements() {
		List<TemplateElementConfig> list = new ArrayList<TemplateElementConfig>();
		collectElements(list);
		return list;
	}
}
