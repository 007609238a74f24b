/*
 * Packages the data-source configuration of one business system into 数据源配置.bin. It loads the rows
 * of rdc_cfg_datasource for the given syscode and version through ConfigDataHelper and writes them
 * as one object. It then flushes the entry and returns one detail item that binds the file to
 * DataSourceConfigInstallHandler.
 */
package com.renletro.rdcp.install.packageHandler;

import com.renletro.rdcp.entity.RDCCfgData;
import com.renletro.rdcp.install.AbstractPackageHandler;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.common.ConfigDataHelper;
import com.renletro.rdcp.install.entry.DetailListItemContent;
import com.renletro.rdcp.install.installHandler.DataSourceConfigInstallHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSourceConfigPackageHandler extends AbstractPackageHandler{
	public String getHandlerName(){
		return "数据源配置";
	}
	
	public List<DetailListItemContent> packageApp(PackageContext cxt, Map params){
		cxt.setToPackage("数据源配置.bin");
		// params must carry syscode and a Long version. Both are read before the try, so a missing
		// or wrongly typed value is thrown out of packageApp instead of being recorded on result.
		String syscode = params.get("syscode").toString();
		Long version = (Long) params.get("version");
		try{
			List<RDCCfgData> datas = ConfigDataHelper.getConfigDataByVersion(syscode, "rdc_cfg_datasource", version, null, params);
			cxt.write(datas);
		}catch(Exception e){
			result.setException("[数据源配置打包出错:]" + e.toString());
		}
		cxt.flush();
		// 构根据打包信息构造打包信息
		List<DetailListItemContent> listResult = new ArrayList<DetailListItemContent>();
		DetailListItemContent content = new DetailListItemContent();
		content.putInstallHandlerInfo(new DataSourceConfigInstallHandler());
		content.addRef_file("数据源配置.bin");
		listResult.add(content);
		return listResult;
	}
}
