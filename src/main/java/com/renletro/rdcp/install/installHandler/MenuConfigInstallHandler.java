/*
 * Imports menu, module and function configuration from three record files under rootPath into
 * their tables, all inside one database transaction. install begins the transaction and then calls
 * executeSql once per file. executeSql empties the target table and inserts one row for each
 * length-prefixed record. A failed import marks the shared AppInstallResult FAIL, and at the end
 * the transaction is rolled back on FAIL and committed otherwise; errors are recorded on the
 * result instead of being thrown.
 */
package com.renletro.rdcp.install.installHandler;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.rdcp.install.ByteHelper;
import com.renletro.rdcp.install.IAppInstallHandler;
import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

/**
 * 菜单配置安装接口实现
 */
public class MenuConfigInstallHandler implements IAppInstallHandler {

	public String getHandlerName() {
		return "菜单配置";
	}

	public AppInstallResult install(String rootPath, DetailListItemContent itemContent,
			Map params) {
		AppInstallResult result = new AppInstallResult();
		// The record files must follow these column orders, because each record's comma-separated
		// values bind to the placeholders in order: eight for menus, five for modules and nine for
		// functions.
		String sys_p_menu_sql = "insert into sys_p_menu (id,sys_code,parent_id,name,level_id,order_id,note,function_id) "
				+ "values (?,?,?,?,?,?,?,?)";
		String sys_p_model_sql = "insert into sys_p_module (id,sys_code,name,parent_id,note) "
				+ "values (?,?,?,?,?)";
		String sys_p_function_sql = "insert into sys_p_function (id,sys_code,module_id,name,code,type,access_rule,depend_id,note) "
				+ " values (?,?,?,?,?,?,?,?,?)";
		try {
			// A begin failure only records a message; the imports still run, and the result is not
			// set to FAIL at this point.
			DBManager.beginTransaction();
		} catch (Exception e1) {
			result.setException(new StringBuilder("[导入菜单配置开启事务失败:]").append(e1.toString())
					.toString());
		}
		FileInputStream in = null;
		try {
			File menuData = new File(new StringBuilder(String.valueOf(rootPath)).append("/").append("菜单配置.sql")
					.toString());
			in = new FileInputStream(menuData);
			// The steps run in the order menus, modules, functions, each in its own try, so a
			// failing step sets FAIL and records its message while the later steps still run.
			executeSql(in, "sys_p_menu", sys_p_menu_sql);
		} catch (Exception e) {
			result.setResult(AppInstallResult.FAIL);
			result.setException(new StringBuilder("[导入菜单信息时出错:]").append(e.toString())
					.toString());
		}
		try {
			File menuData = new File(new StringBuilder(String.valueOf(rootPath)).append("/").append("模块配置.sql")
					.toString());
			in = new FileInputStream(menuData);
			executeSql(in, "sys_p_module", sys_p_model_sql);
		} catch (Exception e) {
			result.setResult(AppInstallResult.FAIL);
			result.setException(new StringBuilder("[导入模块信息时出错:]").append(e.toString())
					.toString());
		}
		try {
			File menuData = new File(new StringBuilder(String.valueOf(rootPath)).append("/").append("功能配置.sql")
					.toString());
			in = new FileInputStream(menuData);
			executeSql(in, "sys_p_function", sys_p_function_sql);
		} catch (Exception e) {
			result.setResult(AppInstallResult.FAIL);
			result.setException(new StringBuilder("[导入功能配置时出错:]").append(e.toString())
					.toString());
		}
		try {
			// executeSql closes every stream it is given in its finally block; this call reaches
			// only the last stream assigned to in.
			in.close();
		} catch (Exception e) {
			result.setException(new StringBuilder("[关闭导入菜单数据的输入流失败:]").append(
					e.toString()).toString());
		}
		try {
			// A failed import is rolled back, not committed.
			if (result.getResult() == AppInstallResult.FAIL) {
				DBManager.rollBackTransaction();
			} else {
				DBManager.commitTransaction();
			}
		} catch (Exception e1) {
			result.setException(new StringBuilder("[导入菜单数据提交事务失败:]").append(e1.toString())
					.toString());
		}
		return result;
	}

	/**
	 * 清空表后，按长度前缀读出每条记录并导入
	 * 
	 * @param in
	 * @param tablename
	 * @param sql
	 * @throws Exception
	 */
	private void executeSql(FileInputStream in, String tablename, String sql) throws Exception {
		try {
			// The table is emptied before the file is read, so the file's records replace the
			// table's contents instead of being added to them.
			QueryRunner.update(new StringBuilder("delete from ").append(tablename).toString());
			while (true) {
				// Each record is a header of ByteHelper.INT_BYTE_LENGTH bytes, which
				// ByteHelper.byte2int turns into the body length, followed by that many body
				// bytes; a header read that returns -1 marks the end of the file.
				byte[] head = new byte[ByteHelper.INT_BYTE_LENGTH];
				if (in.read(head) == -1) {
					break;
				}
				byte[] paramBytes = new byte[ByteHelper.byte2int(head)];
				in.read(paramBytes);
				// The body is decoded with the platform default charset, and the limit of -1 keeps
				// trailing empty fields, so "1,a,," yields four values, "1", "a", "" and "", not
				// two.
				String[] params = new String(paramBytes).split(",", -1);
				// Any exception here propagates to install, after the finally block has closed the
				// stream.
				QueryRunner.update(sql, (Object[]) params);
			}
		} finally {
			in.close();
		}
	}
}
