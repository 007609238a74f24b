/*
 * Built-in system variable adapters, each named by getName; SysVarFieldSource registers all five
 * in its static block. The four user adapters read the logged-in user from LoginUserSession and
 * return null when there is none. The time adapter returns the current date as a formatted string,
 * taken from the database or the web server according to the field's JSON source_config.
 */
package com.renletro.rdcp.modeling.impl;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.jsonpath.JsonPath;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.rdcp.modeling.Field;

import java.util.Date;
import java.util.Map;

public interface SysVarAdapters {

	// 内部的变量适配器

	class CurrentUserAdapter implements SysVarFieldSource.ISysVarAdapter {
		@Override
		public String getDefaultConfig() {
			return null;
		}

		@Override
		public String getName() {
			return "CUR_USER";
		}

		@Override
		public Object getValue(Field f, Map<String, Object> params) {
			return LoginUserSession.getLoginUserInfo();
		}
	}

	class CurrentUserAccountAdapter implements SysVarFieldSource.ISysVarAdapter {
		@Override
		public String getDefaultConfig() {
			return null;
		}

		@Override
		public String getName() {
			return "CUR_USER_ACCOUNT";
		}

		@Override
		public Object getValue(Field f, Map<String, Object> params) {
			LoginUser u = LoginUserSession.getLoginUserInfo();
			return u == null ? null : u.getAccount();
		}

	}

	class CurrentUserNameAdapter implements SysVarFieldSource.ISysVarAdapter {
		@Override
		public String getDefaultConfig() {
			return null;
		}

		@Override
		public String getName() {
			return "CUR_USER_NAME";
		}

		@Override
		public Object getValue(Field f, Map<String, Object> params) {
			LoginUser u = LoginUserSession.getLoginUserInfo();
			return u == null ? null : u.getName();
		}

	}
	class CurrentUserIDAdapter implements SysVarFieldSource.ISysVarAdapter {
		@Override
		public String getDefaultConfig() {
			return null;
		}

		@Override
		public String getName() {
			return "CUR_USER_ID";
		}

		@Override
		public Object getValue(Field f, Map<String, Object> params)
				throws Exception {
			LoginUser u = LoginUserSession.getLoginUserInfo();
			return u == null ? null : u.getId();
		}

	}

	

	class CurrentTimeAdapter implements SysVarFieldSource.ISysVarAdapter {
		@Override
		public String getDefaultConfig() {
			return "{\"from\":\"DB\",\"format\":\"yyyy-MM-dd\"}";
		}

		@Override
		public String getName() {
			return "CUR_TIME";
		}

		@Override
		public Object getValue(Field f, Map<String, Object> params)
				throws Exception {
			// These defaults apply when f is null. A failed read keeps whatever has not yet been
			// assigned: if "$.format" fails, from keeps the value just read and fmt stays
			// yyyy-MM-dd.
			String from = "DB";
			String fmt = "yyyy-MM-dd";
			if (f != null) {
				String cfg = f.getSource_config();
				try {
					from = (String) JsonPath.read(cfg, "$.from");
					fmt = (String) JsonPath.read(cfg, "$.format");
				} catch (Exception ex) {
					Log.error("处理格式发生错误", ex);
				}
			}

			Date d = null;
			// "WEB", in any case, uses the application server's clock; any other value, including
			// a null from, queries the database.
			if ("WEB".equalsIgnoreCase(from)) {
				d = new Date();
			} else {
				String sql = null;
				// DBMS codes 1, 2 and 3 throw; every other code runs the Oracle-style SELECT
				// SYSDATE FROM DUAL.
				switch (DBManager.getDBMS()) {
				case 1:
					throw new Exception("暂时不支持MYSQL的时间获取");
				case 2:
					throw new Exception("暂时不支持SQLSERVER的时间获取");
				case 3:
					throw new Exception("暂时不支持SYBASE的时间获取");
				default:
					sql = "SELECT SYSDATE FROM DUAL";
					d = QueryRunner.queryResultSet(sql,
							QueryRunner.DATE_RESULT_HANDLER);
					break;
				}
			}
			// The result is a string in fmt, not a Date.
			return ToString.date(d, fmt);
		}
	}
}
