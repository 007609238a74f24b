/*
 * Seeds a new business system's base data by rendering the classpath template initSql.ftl with the
 * system code and fresh sequence IDs. It then executes each resulting statement in one
 * transaction. The constructor rejects an empty system code. initialize draws one module ID and
 * three menu IDs, renders the template, splits the output on semicolons and runs each non-empty
 * piece before committing.
 */
package com.renletro.rdcp.install.common;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.oracle.OracleHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class SysTableInitializer {
	private String syscode = null;

	public SysTableInitializer(String syscode) throws Exception {
		if (StringUtil.isNull(syscode)) {
			throw new Exception("[创建业务系统基本菜单，模板，功能数据出错，系统编码syscode参数不可为空]");
		}

		this.syscode = syscode;
	}

	public void initialize() throws Exception {
		// Each call draws new sequence values, so every run produces new IDs; the three menu IDs
		// share one sequence and are therefore distinct.
		Long moduelId = OracleHelper.getSequnceNext("SYS_P_MODULE_SEQ");
		Long menuId = OracleHelper.getSequnceNext("SYS_P_MENU_SEQ");

		Long basedataMenuId = OracleHelper.getSequnceNext("SYS_P_MENU_SEQ");
		Long userMenuId = OracleHelper.getSequnceNext("SYS_P_MENU_SEQ");

		Map<String, Object> root = ParamHelper.create(new String[] { "syscode",
				"moduelId", "menuId", "basedataMenuId", "userMenuId" },
				new Object[] { syscode, moduelId, menuId, basedataMenuId,
						userMenuId });

		String sqlStr = "";
		InputStream in = SysTableInitializer.class
				.getResourceAsStream("/com/renletro/rdcp/install/common/initSql.ftl");
		BufferedReader bufRead = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		// Lines are joined with no separator, and the null read that ends the loop is appended as
		// the text "null", which the execution loop skips.
		String sqlTemplate = bufRead.readLine();
		String line = sqlTemplate;
		while (!StringUtil.isNull(line)) {
			line = bufRead.readLine();
			sqlTemplate += line;
		}
		bufRead.close();
		sqlStr = FreeMarkerUtil.process(sqlTemplate, root);

		// Splitting on every semicolon means no rendered statement may contain a semicolon, even
		// inside a string literal.
		String[] sqls = sqlStr.split(";");
		DBManager.beginTransaction();
		for (String sql : sqls) {
			if (!StringUtil.isNull(sql) && !sql.equals("null")) {
				QueryRunner.update(sql.trim());
			}
		}
		DBManager.commitTransaction();
	}

	/**
	 * Runs a full initialization for a sample system code against the configured database.
	 */
	public static void main(String[] args) throws Exception {
		SysTableInitializer init = new SysTableInitializer("asdf");
		init.initialize();
	}
}
