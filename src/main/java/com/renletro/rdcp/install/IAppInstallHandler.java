package com.renletro.rdcp.install;

import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.util.Map;

/**
 * 应用安装包安装处理器
 * 开发时，实现该接口即可
 *
 */
public interface IAppInstallHandler {

	//获取当前处理器名称
	String getHandlerName();

	/**
	 * 处理具体配置项内容
	 * @param root 解压的根目录
	 * @param content 具体的清单内容对象
	 * @return 处理结果
	 */
	AppInstallResult install(String root, DetailListItemContent content, Map params);
}
