/*
 * Loads the application modules listed in modules.properties and initializes them. instance()
 * returns an anonymous factory whose initModules walks the configured keys, creates an IModule
 * from the class named by each key's value, logs its name and calls init(). A failure for one key
 * is logged with that key and the loop moves on to the next.
 */
package com.renletro.framework.module;

import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.framework.core.Log;

import java.util.Iterator;

/**
 * 用于初始化应用程序模块的Factory,<br>
 * 每个模块抽象成一个实现IModule接口的类<br>
 * 模块在modules.properties中配置
 */
public abstract class ModuleFactory {

	/**
	 * 创建一个按配置文件初始化模块的实例
	 */
	public static ModuleFactory instance() {
		return new ModuleFactory() {
			@Override
			public void initModules(){
				ResourceConfig config = ResourceConfig
						.getConfig("modules.properties");
				Iterator<Object> keys = config.getParamKeys();
				while (keys.hasNext()) {
					String k = (String) keys.next();
					try {
						IModule m = ClassUtils.instanceObj(IModule.class, config
								.getConfig(k, ""));
						Log.debug("正在初始化模块 [" + m.getName() + "]");
						m.init();
					} catch (Exception ex) {
						Log.error("加载模块失败 [" + k + "]", ex);
					}
				}
			}
		};
	}

	public abstract void initModules();
}
