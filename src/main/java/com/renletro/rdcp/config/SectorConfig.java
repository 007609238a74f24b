/*
 * Sector node of a template definition: fixes the tag name to sector and narrows the element
 * object to ISector, which is left out of fastjson output.
 */
package com.renletro.rdcp.config;

import com.alibaba.fastjson.annotation.JSONField;
import com.renletro.rdcp.sector.ISector;

/**
 * 分区配置，定义XML中的 sector 节点
 */
public class SectorConfig extends TemplateElementConfig {
	public static final String TAG = "sector";

	@Override
	public String getTagName() {
		return TAG;
	}
	
	@Override
	@JSONField(serialize=false)
	public ISector getElementObject() {
		return (ISector) super.getElementObject();
	}
}
