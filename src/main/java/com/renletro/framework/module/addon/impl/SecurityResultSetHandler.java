/*
 * Rebuilds DefaultSecurity.RESOURCE_ACCESS_CONTROLS from a query result, nesting module path, then
 * resource path, then assign type, then a list of assign ids. The map is filled as a side effect.
 */
package com.renletro.framework.module.addon.impl;

import com.renletro.foundation.dbutil.ResultSetHandler;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 把查询的结果集转换为数据权限对象
 * 
 */
public class SecurityResultSetHandler implements ResultSetHandler {

	private Log log = LogFactory.getLog(getClass());

	@Override
	public Object handle(ResultSet rs) throws Exception {
		log.debug("正在加载授权信息...");
		// The lock is held across the clear and the refill, so code that synchronizes on the same
		// map never sees it half loaded.
		synchronized (DefaultSecurity.RESOURCE_ACCESS_CONTROLS) {
			DefaultSecurity.RESOURCE_ACCESS_CONTROLS.clear();
			while (rs.next()) {
				String type = rs.getString("ASSIGN_TYPE");
				String id = rs.getString("ASSIGN_ID");
				String module_path = rs.getString("MODULE_PATH");
				String res_path = rs.getString("RES_PATH");
				Map<String, Map<String, List<String>>> modules = DefaultSecurity.RESOURCE_ACCESS_CONTROLS.get(module_path);
				if (modules == null) {
					modules = new HashMap<String, Map<String, List<String>>>();
					DefaultSecurity.RESOURCE_ACCESS_CONTROLS.put(module_path, modules);
				}
				Map<String, List<String>> resource = modules.get(res_path);
				if (resource == null) {
					resource = new HashMap<String, List<String>>();
					modules.put(res_path, resource);
				}
				List<String> assign = resource.get(type);
				if (assign == null) {
					assign = new ArrayList<String>();
					resource.put(type, assign);
				}
				// Duplicate rows add the same id twice. For example, rows (U,1,m,r) and (U,2,m,r)
				// give m→r→U→[1,2].
				assign.add(id);
			}
		}
		log.debug("授权信息已经加载完成");
		// Returns null because the result is the shared map, not the return value.
		return null;
	}

}
