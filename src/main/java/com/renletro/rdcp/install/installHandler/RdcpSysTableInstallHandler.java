/*
 * Brings the database's tables in line with table definitions stored as a serialized list of
 * TableInfo in 平台系统表信息.bin under rootPath. install deserializes the list through an
 * ObjectInputStream whose resolveClass admits only the class names accepted by isTableDataClass.
 * It then creates each missing table and reconciles each existing table column by column. Errors
 * are recorded as exception text on the returned result; this method neither sets FAIL nor opens a
 * transaction.
 */
package com.renletro.rdcp.install.installHandler;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.ITableCreator;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.rdcp.install.IAppInstallHandler;
import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 平台系统表安装接口实现
 */
public class RdcpSysTableInstallHandler implements IAppInstallHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.renletro.rdcp.install.IAppInstallHandler#getHandlerName()
	 */
	public String getHandlerName() {
		return "平台系统表";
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
		AppInstallResult result = new AppInstallResult();
		// If the file cannot be opened, in stays null, only the message is recorded, and
		// processing moves on to the deserialization step.
		FileInputStream in = null;
		try {
			in = new FileInputStream(new StringBuilder(String.valueOf(rootPath)).append("/").append("平台系统表信息.bin")
					.toString());
		} catch (Exception e) {
			result.setException(new StringBuilder("[平台系统表更新时,创建文件输入流时报错:]").append(
					e.toString()).toString());
		}
		ObjectInputStream ois = null;
		List<TableInfo> tables = null;
		try {
			ois = new ObjectInputStream(in) {
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
						ClassNotFoundException {
					// Every class named in the stream is checked here before it is loaded,
					// including the classes of the list's elements; a rejected name stops
					// deserialization with InvalidClassException, which the outer catch records.
					if (!isTableDataClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in table data");
					}
					return super.resolveClass(desc);
				}
			};
			tables = (ArrayList<TableInfo>) ois.readObject();
			Connection con = DBManager.getConnection();
			ITableCreator creator = new StandarTableCreator();
			// 执行导入操作
			for (TableInfo table : tables) {
				// Tables are looked up by name with null catalog and schema; a null result means
				// the table does not exist, so it is created in full from the stored definition.
				TableInfo temp = MetaDataHelper.getTableInfo(con, null, null, table.getTable_Name());
				if (temp == null) {
					creator.createTable(con, table);
				} else {
					ColumnInfo[] columns = table.getColumns();
					for (ColumnInfo col : columns) {
						boolean addflag = true;
						for (ColumnInfo currCol : temp.getColumns()) {
							// Columns are matched by exact, case-sensitive name.
							if (currCol.getColumn_Name().equals(col.getColumn_Name())) {
								addflag = false;
								// 类型相同执行修改表
								if (currCol.getData_Type() == col.getData_Type()) {
									((StandarTableCreator) creator).modifyColumn(table, col,
											currCol);
								} else {
									// 重命名
									((StandarTableCreator) creator).renameColumn(table,
											new StringBuilder(String.valueOf(currCol.getColumn_Name())).append("_")
													.append(new Date().getTime()).toString(), col
											.getColumn_Name());
									// 类型不同执行增加列
									creator.alterTable(con, table, new ColumnInfo[] { col }, null,
											null);
								}
								// Once a name match has been handled, the rest of the existing
								// columns are not scanned.
								break;
							}
						}
						// No existing column had this name, so the stored column is appended with
						// alterTable.
						if (addflag) {
							// 不存在执行增加列
							creator.alterTable(con, table, new ColumnInfo[] { col }, null, null);
						}
					}
				}
			}
		} catch (Exception e) {
			result.setException(new StringBuilder("[平台系统表更新时,处理出错:]").append(e.toString())
					.toString());
		} finally {
			// Closing ois also closes the underlying file stream, so in is closed directly only
			// when ois was never created.
			try {
				if (ois != null) {
					ois.close();
				} else if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				result
						.setException(new StringBuilder("[平台系统表更新时,处理出错:]").append(e.toString())
								.toString());
			}
		}
		return result;
	}

	/**
	 * 判断表信息文件中的类是否属于表结构数据可用的类型
	 */
	private static boolean isTableDataClass(String name) {
		// Array names such as "[[Ljava.lang.String;" lose every leading "[" and then the "L...;"
		// wrapper before the package test. Primitive arrays such as "[I" leave a single letter and
		// are accepted. Other names must start with one of the listed package prefixes.
		String className = name;
		boolean isArray = false;
		while (className.startsWith("[")) {
			className = className.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (className.startsWith("L") && className.endsWith(";")) {
				className = className.substring(1, className.length() - 1);
			} else {
				return className.length() == 1;
			}
		}
		return className.startsWith("java.lang.") || className.startsWith("java.util.")
				|| className.startsWith("java.math.") || className.startsWith("java.sql.")
				|| className.startsWith("com.renletro.foundation.dbutil.");
	}
}
