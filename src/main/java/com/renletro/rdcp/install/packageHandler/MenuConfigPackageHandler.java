/*
 * Exports three platform tables, sys_p_menu, sys_p_function and sys_p_module, as separate SQL
 * entries through NoClobDataHelper. It switches the package entry before each export and flushes
 * it after. Each step has its own try, so a failure in one is recorded on result and the next
 * still runs. All three files are listed on a single detail item handled by
 * MenuConfigInstallHandler.
 */
package com.renletro.rdcp.install.packageHandler;

import com.renletro.rdcp.install.AbstractPackageHandler;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.common.NoClobDataHelper;
import com.renletro.rdcp.install.entry.DetailListItemContent;
import com.renletro.rdcp.install.installHandler.MenuConfigInstallHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuConfigPackageHandler extends AbstractPackageHandler{

	public String getHandlerName(){
		return "菜单配置";
	}
	
	public List<DetailListItemContent> packageApp(PackageContext cxt ,Map params) {
		cxt.setToPackage("菜单配置" + ".sql");
		//1.菜单配置
		try{
			NoClobDataHelper.exportNoClobData("sys_p_menu", cxt, null, null,params);
		}catch(Exception e){
			result.setException("[菜单配置打包出错:]" + e.toString());
		}
		cxt.flush();
		//2.功能配置
		cxt.setToPackage("功能配置" + ".sql");
		try{
			NoClobDataHelper.exportNoClobData("sys_p_function", cxt, null, null,params);
		}catch(Exception e){
			result.setException("[功能配置打包出错:]" + e.toString());
		}
		cxt.flush();
		//3.模块配置
		cxt.setToPackage("模块配置" + ".sql");
		try{
			NoClobDataHelper.exportNoClobData("sys_p_module", cxt, null, null,params);
		}catch(Exception e){
			result.setException("[模块配置打包出错:]" + e.toString());
		}
		cxt.flush();
		
		
		
		List<DetailListItemContent> listResult = new ArrayList<DetailListItemContent>();
		//构根据打包信息构造打包信息
		DetailListItemContent content = new DetailListItemContent();
		content.putInstallHandlerInfo(new MenuConfigInstallHandler());
		content.addRef_file("菜单配置.sql");
		content.addRef_file("模块配置.sql");
		content.addRef_file("功能配置.sql");
		listResult.add(content);
		return listResult;
	}
}
