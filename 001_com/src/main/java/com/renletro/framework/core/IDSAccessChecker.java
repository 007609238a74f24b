package com.renletro.framework.core;

/**
 * Pluggable permission check; a false result makes the filter deny the request.
 */
public interface IDSAccessChecker {

	/**
	 * 检查用户有没有权限访问数据资源
	 * 
	 * @param user 用户ID
	 * @param isSuperAdmin 是否是超级管理员
	 * @param funcIds 功能编码
	 * @param unique 是否检查的是唯一功能
	 * @return 返回是否有权限访问该资源
	 */
	boolean checkAccess(Long user, boolean isSuperAdmin, String[] funcIds, boolean unique);

}
