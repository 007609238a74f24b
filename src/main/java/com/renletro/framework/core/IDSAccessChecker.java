package com.renletro.framework.core;

/**
 * 检测指定的数据源用户是否具有数据源对应的操作权限
 * 
 */

public interface IDSAccessChecker {
	/**
	 * 判断用户是否具有对数据源的访问权限
	 * 
	 * @param appId 用户id
	 * @param writes 当前操作服务是否需要写权限
	 * @param dsIndex 执行者执行该操作需要的数据源索引
	 * @param all 是否需要对应上面所有的数据源为true,否则任意其一都可以
	 * @return true--有权限  false--无权限
	 */
	public boolean checkAccess(Long appId, boolean writes, long[] dsIndex, boolean all);
}
