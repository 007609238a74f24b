/*
 * Installs page configuration by running ConfigDataInstallHandler inside a database transaction.
 * install begins the transaction, directs the delegate to 页面配置.bin through the "configDataFile"
 * entry of params, and runs it. It then rolls back if the delegate reported FAIL and commits
 * otherwise.
 */
package com.renletro.rdcp.install.installHandler;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.install.IAppInstallHandler;
import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.util.Map;

/**
 * 页面配置安装接口实现
 */
public class PageConfigInstallHandler implements IAppInstallHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.renletro.rdcp.install.IAppInstallHandler#getHandlerName()
	 */
	public String getHandlerName() {
		return "页面配置";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.renletro.rdcp.install.IAppInstallHandler#install(java.lang.String,
	 * com.renletro.rdcp.install.entry.DetailListItemContent, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public AppInstallResult install(String rootPath, DetailListItemContent itemContent,
			Map params) {
		// Holds the message from a failed transaction begin; it stays empty when the begin
		// succeeds.
		String tranException = "";
		try {
			DBManager.beginTransaction();
		} catch (Exception e1) {
			tranException = new StringBuilder("[导入页面配置开启事务失败:]").append(e1.toString()).toString();
		}
		ConfigDataInstallHandler handler = new ConfigDataInstallHandler();
		// This writes into the caller's map, so params must be a mutable, non-null Map, and the
		// entry is still there after install returns.
		params.put("configDataFile", "页面配置.bin");
		AppInstallResult result = handler.install(rootPath, itemContent, params);
		// The begin error is attached only after the delegate has run, and by itself it does not
		// make the result FAIL.
		if (!StringUtil.isNull(tranException)) {
			result.setException(tranException);
		}
		try {
			// A failed install is rolled back, not committed.
			if (result.getResult() == AppInstallResult.FAIL) {
				DBManager.rollBackTransaction();
			} else {
				DBManager.commitTransaction();
			}
		} catch (Exception e1) {
			result.setException(new StringBuilder("[导入页面配置关闭事务失败:]").append(
					e1.toString()).toString());
		}
		return result;
	}
}
