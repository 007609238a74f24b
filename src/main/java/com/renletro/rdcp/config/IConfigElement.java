package com.renletro.rdcp.config;

/**
 * 元素配置项：页面定义（XML）中一个节点的配置信息，由 IElement.getConfig()/setConfig() 传递给运行的元素对象
 */
public interface IConfigElement {
	/**
	 * 配置编号（容器或分区配置表中的ID）
	 * @return
	 */
	String getId();
	/**
	 * 元素编码，在一个页面中唯一，属性按编码保存
	 * @return
	 */
	String getCode();
	/**
	 * 元素名称
	 * @return
	 */
	String getName();
}
