/*
 * Builds a BoneCP connection pool from the settings returned by DBManager.getConfig() and hands
 * out connections from it. The pool sits in a static field shared by all instances, and each new
 * instance replaces it and closes the one it replaced, so getConnection on any instance uses the
 * most recently built pool. Each instance also keeps the pool it built in ownDs, which finalize
 * uses to decide whether closing the shared pool is allowed.
 */
package com.renletro.foundation.dbutil.pool;

import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.BoneCPDataSource;
import com.renletro.foundation.dbutil.ConnectionProvider;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.ResourceConfig;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于BoneCP实现的一个ConnectionProvider，配置信息从DBManager的配置中读取
 */
public class BoneCPProvider implements ConnectionProvider {
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Shared across instances and replaced on every construction.
	 */
	private static BoneCPDataSource ds;
	private BoneCPDataSource ownDs;

	public BoneCPProvider() throws Exception {

		log.debug("开始初始化BoneCP连接池...");

		ResourceConfig config = DBManager.getConfig();

		Class.forName(config.getStringConfig("driver_class", null));

		BoneCPConfig bcfg = new BoneCPConfig();
		bcfg.setJdbcUrl(config.getStringConfig("url", null));
		bcfg.setUsername(config.getStringConfig("username", null));
		bcfg.setPassword(config.getStringConfig("password", null));
		bcfg.setMinConnectionsPerPartition(config.getIntConfig("bone.min_con",
				5));
		bcfg.setMaxConnectionsPerPartition(config.getIntConfig("bone.max_con",
				10));
		bcfg.setPartitionCount(config.getIntConfig("bone.part_count", 1));

		// The timeout is configured in seconds and converted to milliseconds, so the default of 30
		// becomes 30000.
		bcfg.setConnectionTimeout(config.getIntConfig("bone.connect_timeout",
				30) * 1000); // 30s
		bcfg.setAcquireRetryAttempts(config.getIntConfig(
				"bone.connect_retry_times", 3));
		bcfg.setAcquireRetryDelay(config.getIntConfig(
				"bone.connect_retry_delay", 30) * 1000);
		bcfg.setIdleConnectionTestPeriodInSeconds(config.getIntConfig(
				"bone.idle_test_time", 30));
		// The idle age is configured in minutes and converted to milliseconds, so the default of 1
		// gives 1 * 1000 * 60 = 60000.
		bcfg.setIdleMaxAge(config.getIntConfig("bone.max_idle_time", 1) * 1000
				* 60);

		// The new pool is published before the old one is closed, so the shared field never points
		// at a pool that has already been closed.
		BoneCPDataSource previous = ds;
		ds = new BoneCPDataSource(bcfg);
		ownDs = ds;
		if (previous != null) {
			previous.close();
		}

		log.debug("BoneCP连接池初始化完成");
	}

	@Override
	public Connection getConnection() throws Exception {
		// The field stays null until some instance reaches the assignment above, for example when
		// every construction so far has failed while loading the driver.
		if (ds == null) {
			throw new Exception(
					"BoneCP连接池未初始化，请尝试重新启动进行初始化，如果仍然初始化失败请检查相关的配置是否正确");
		}

		return ds.getConnection();
	}
	@Override
	protected void finalize() throws Throwable {
		log.debug("关闭BoneCP连接池");
		if (ds != null && ds == ownDs) {
			// Closes the shared static pool only if this instance built it and it is still current.
			ds.close();
		}
	}

}
