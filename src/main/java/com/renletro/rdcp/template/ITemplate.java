package com.renletro.rdcp.template;

import com.renletro.rdcp.IElement;
import com.renletro.rdcp.config.TemplateConfig;

/**
 * 模板
 */
public interface ITemplate extends IElement {
	/**
	 * 返回模板元素信息
	 */
	public ITemplateInfo getInfo();

	/**
	 * 返回模板配置信息
	 */
	public TemplateConfig getConfig();
}
