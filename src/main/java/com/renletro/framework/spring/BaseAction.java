/*
 * Extends the Struts action base class with lookup of IService beans from the shared Spring
 * context that SpringHelper builds.
 */
package com.renletro.framework.spring;

import com.renletro.foundation.utils.StringUtil;

import org.springframework.context.ApplicationContext;

/**
 * 可从Spring容器中获取Service的Action父类
 */
public abstract class BaseAction extends
		com.renletro.framework.struts2.BaseAction {

	/**
	 * With a blank name, the first bean name registered for clz is used; an explicit name is
	 * fetched directly without consulting clz.
	 */
	protected <T extends IService> T getService(
			Class<? extends IService> clz, String name) throws Exception {
		ApplicationContext cxt = SpringHelper.getApplicationContext();
		if (StringUtil.isNull(name)) {
			// 未指定名称时按类型查找,取第一个匹配的Bean
			String[] names = cxt.getBeanNamesForType(clz);
			if (names == null || names.length == 0) {
				throw new Exception("未能找到 [" + clz.getName()
						+ "] 的实例，请确保在Spring的配置中进行了配置");
			}
			name = names[0];
			log.debug("找到Bean实例 [name: " + name + ", class: " + clz.getName()
					+ "]");
		}
		return (T) cxt.getBean(name);
	}
}
