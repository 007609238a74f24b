/*
 * Packages the query configuration of one business system into 查询配置.bin. It loads the rows of
 * rdc_cfg_query for the given syscode and version through ConfigDataHelper and writes them as one
 * object. It returns a detail item bound to QueryConfigInstallHandler.
 */
package com.renletro.rdcp.install.packageHandler;

import com.renletro.rdcp.entity.RDCCfgData;
import com.renletro.rdcp.install.AbstractPackageHandler;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.common.ConfigDataHelper;
import com.renletro.rdcp.install.entry.DetailListItemContent;
import com.renletro.rdcp.install.installHandler.QueryConfigInstallHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryConfigPackageHandler extends AbstractPackageHandler{
	
	public String getHandlerName(){
		return "查询配置";
	}

	public List<DetailListItemContent> packageApp(PackageContext cxt ,Map params) {
		cxt.setToPackage("查询配置" + ".bin");
		String syscode = params.get("syscode").toString();
		Long version = (Long) params.get("version");
		try{
			List<RDCCfgData> datas = ConfigDataHelper.getConfigDataByVersion(syscode, "rdc_cfg_query", version, null, params);
			cxt.write(datas);
		}catch(Exception e){
			result.setException("[查询配置打包出错:]" + e.toString());
		}
		// Flush runs even after a failure, because the catch only records it on result. The detail
		// item is returned either way.
		cxt.flush();
		//构根据打包信息构造打包信息
		List<DetailListItemContent> listResult = new ArrayList<DetailListItemContent>();
		DetailListItemContent content = new DetailListItemContent();
		content.putInstallHandlerInfo(new QueryConfigInstallHandler());
		content.addRef_file("查询配置.bin");
		listResult.add(content);
		return listResult;
	}
}
