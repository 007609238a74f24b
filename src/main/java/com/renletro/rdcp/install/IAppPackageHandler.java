/*
 * Contract for a named handler that packages one kind of configuration through the shared
 * PackageContext and returns its manifest entries.
 */
package com.renletro.rdcp.install;

import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.util.List;
import java.util.Map;

/**
 * 应用安装包打包处理器
 * 用来实现自定义配置的打包
 * 开发时，实现该接口即可
 *
 */
public interface IAppPackageHandler {

	//获取当前处理器名称
	String getHandlerName();

	List<DetailListItemContent> packageApp(PackageContext zip, Map params);

}
