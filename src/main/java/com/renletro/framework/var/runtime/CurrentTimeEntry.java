/*
 * Supplies the database's current time as a runtime variable by running a DBMS-specific query
 * through QueryRunner with its date handler.
 */
package com.renletro.framework.var.runtime;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.core.Log;
import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IRuntimeVariableEntry;

public class CurrentTimeEntry implements IRuntimeVariableEntry {

	@Override
	public Object getValue() {
		try {
			String sql = "";
			// Code 1 uses NOW(), code 4 queries SYSIBM.SYSDUMMY1, and every other code falls back
			// to SYSDATE FROM DUAL.
			switch (DBManager.getDBMS()) {
			case 1:
				sql = "SELECT NOW()";
				break;
			case 4:
				sql = "SELECT CURRENT TIMESTAMP  FROM SYSIBM.SYSDUMMY1";
				break;
			default:
				sql = "SELECT SYSDATE FROM DUAL";
			}
			return QueryRunner.queryResultSet(sql,
					QueryRunner.DATE_RESULT_HANDLER);
		} catch (Exception ex) {
			// A failure is logged and the method returns null rather than throwing.
			Log.error("获取当前日期失败", ex);
		}
		return null;
	}

	@Override
	public void config(AdapterConfig... configs) {
	}
}
