/*
 * Loads metadata for the dbo.Tomado_R_User_Audit table through MetaDataHelper and prints it as
 * JSON. It then prints the insert statement that AutoSqlGenerator builds for that table name, with
 * its other three arguments null.
 */
package com.renletro.test;

import com.alibaba.fastjson.JSON;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.framework.commonquery.exe.AutoSqlGenerator;

public class SqlServerMetaTest {
	public static void main(String[] args) throws Exception{
		TableInfo table = MetaDataHelper.getTableInfo("","dbo","Tomado_R_User_Audit");
		System.out.println(JSON.toJSON(table));
		String sql = new AutoSqlGenerator().generateInsertStmt("Tomado_R_User_Audit",null,null,null);
		System.out.println(sql);
	}

}
