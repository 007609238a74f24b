/*
 * Installs data-source configuration by running ConfigDataInstallHandler on the fixed file
 * 数据源配置.bin inside a transaction opened with DBManager. The outcome of the delegate decides
 * whether that transaction is committed or rolled back.
 */
package com.renletro.rdcp.install.installHandler;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.install.IAppInstallHandler;
import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.util.Map;

public class DataSourceConfigInstallHandler implements IAppInstallHandler{


	public String getHandlerName() {
		return "数据源配置";
	}

	public AppInstallResult install(String root,DetailListItemContent item,Map data) {
		String tranException="";
		try {
			DBManager.beginTransaction();
		}catch(Exception err)
		{	
			// A failure to begin the transaction is only recorded; the delegated install still
			// runs.
			tranException = "[导入数据源开启事务失败:]"+err.toString();
		}
		IAppInstallHandler  rdcCfgInstallHandler = new ConfigDataInstallHandler();
		// This overwrites any configDataFile entry in the caller's map, which is the same map
		// handed to the delegate.
		data.put("configDataFile", "数据源配置.bin");
		AppInstallResult result = rdcCfgInstallHandler.install(root,item,data);
		if(!StringUtil.isNull(tranException)){
			result.setException(tranException);
		}
		try {
			// A failed install is rolled back, not committed.
			if(result.getResult() == AppInstallResult.FAIL){
				DBManager.rollBackTransaction();
			}else{
				DBManager.commitTransaction();
			}
		} catch (Exception err) {
			result.setException("[导入数据源关闭事务失败:]"+err.toString());
		}
		return result;
	}
}
