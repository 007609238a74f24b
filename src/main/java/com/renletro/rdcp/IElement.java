package com.renletro.rdcp;

import com.renletro.rdcp.config.CustomElement;
import com.renletro.rdcp.config.IConfigElement;
import com.renletro.rdcp.engine.Context;

import java.io.Writer;

/**
 * Contract for an element that is configured at design time through getConfig/setConfig and runs
 * at runtime through process.
 */
public interface IElement {
	/**运行时执行方法
	 * @param context
	 * @param out
	 * @throws Exception
	 */
	void process(Context context, Writer out) throws Exception;
	/**添加自定义子标签，只对父元素有效
	 * @param ele
	 */
	void addCustomElement(CustomElement ele);
	/**获取使用说明
	 * @return
	 */
	IElementInfo getInfo();
	/**获取控件配置项(配置阶段：用于参数设置、转换成XML配置文件保存用)
	 * @return
	 */
	IConfigElement getConfig();
	/**设置控件配置项(配置阶段：保存为xml时加载配置文件用)
	 * @param config
	 */
	void setConfig(IConfigElement config);
	/**是否允许使用该标签
	 * @param name
	 * @return
	 */
	boolean isChildAllowed(String name);
}
