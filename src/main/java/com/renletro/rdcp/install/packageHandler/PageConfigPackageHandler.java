/*
 * Packages the page configuration of one business system into 页面配置.bin. It loads the rows of
 * rdc_cfg_page for the given syscode and version through ConfigDataHelper, writes them as one
 * object and flushes the entry. A detail item then binds the file to PageConfigInstallHandler.
 */
package com.renletro.rdcp.install.packageHandler;

import com.renletro.rdcp.entity.RDCCfgData;
import com.renletro.rdcp.install.AbstractPackageHandler;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.common.ConfigDataHelper;
import com.renletro.rdcp.install.entry.DetailListItemContent;
import com.renletro.rdcp.install.installHandler.PageConfigInstallHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageConfigPackageHandler extends AbstractPackageHandler{
	/**
	 * 处理器名称
	 */
	public String getHandlerName(){
		return "页面配置";
	}
	
	/**
	 * 配置信息打包
	 */
	public List<DetailListItemContent> packageApp(PackageContext cxt ,Map params) {
		cxt.setToPackage("页面配置" + ".bin");
		// syscode and a Long version are read before the try, so a missing or wrongly typed value
		// escapes packageApp instead of landing on result.
		String syscode = params.get("syscode").toString();
		Long version = (Long) params.get("version");
		try{
			List<RDCCfgData> datas = ConfigDataHelper.getConfigDataByVersion(syscode, "rdc_cfg_page", version, null,params);
			cxt.write(datas);
		}catch(Exception e){
			result.setException("[页面配置打包出错:]" + e.toString());
		}
		cxt.flush();
		//构根据打包信息构造打包信息
		List<DetailListItemContent> listResult = new ArrayList<DetailListItemContent>();
		DetailListItemContent content = new DetailListItemContent();
		content.putInstallHandlerInfo(new PageConfigInstallHandler());
		content.addRef_file("页面配置.bin");
		listResult.add(content);
		return listResult;
	}
}
