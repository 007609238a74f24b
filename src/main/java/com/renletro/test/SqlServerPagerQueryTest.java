/*
 * Switches DBManager to the jdbc_sqlserver.properties profile, then runs a paged query on a
 * one-row constant select, mapping results onto LoginUser with a default PageInfo.
 */
package com.renletro.test;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.core.LoginUser;
import com.renletro.utils.PageInfo;

public class SqlServerPagerQueryTest {

	public static void main(String[] args) throws Exception{
		// The profile is set first so the paged query runs under that configuration.
		DBManager.setProfile("jdbc_sqlserver.properties");
		QueryRunner.queryPageList("SELECT 1 as id,2 as name",new PageInfo(),LoginUser.class);
	}

}
