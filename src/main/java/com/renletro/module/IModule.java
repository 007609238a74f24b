package com.renletro.module;

import java.util.Map;

/**
 * 子模块初始化处理器
 * <p>
 * 在子模块配置文件 &lt;模块名&gt;.cfg.xml 中以 &lt;processor class="..."/&gt; 指定，
 * 实现类需要有公共的无参构造方法。模块启动时按依赖顺序（先初始化所依赖的模块）调用 init，
 * 参数为配置文件中 &lt;param name="..."&gt;值&lt;/param&gt; 的内容。
 */
public interface IModule {

	/**
	 * 初始化模块
	 * 
	 * @param params 模块配置文件中定义的初始化参数，参数名为键
	 */
	public void init(Map<String, String> params);
}
