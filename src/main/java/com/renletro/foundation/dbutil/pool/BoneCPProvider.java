/*
 * Builds a BoneCP connection pool from the settings in DBManager's configuration and hands out
 * connections from it. The constructor loads the JDBC driver, copies the URL, credentials and pool
 * limits into a BoneCPConfig and creates the data source; getConnection draws from that source and
 * finalize closes it.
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
 * 使用BoneCP进行连接池管理
 *
 */
public class BoneCPProvider implements ConnectionProvider {
	private Log log = LogFactory.getLog(this.getClass());
	private BoneCPDataSource ds;
	
	public BoneCPProvider() throws Exception{
		log.debug("开始初始化BoneCP连接池...");
		ResourceConfig config = DBManager.getConfig();
		// The driver class named by driver_class is loaded before the pool is created.
		Class.forName(config.getStringConfig("driver_class", null));	//加载驱动
		
		//配置信息
		BoneCPConfig bcfg = new BoneCPConfig();
		bcfg.setJdbcUrl(config.getStringConfig("url", null));
		bcfg.setUsername(config.getStringConfig("username", null));
		bcfg.setPassword(config.getStringConfig("password", null));
		bcfg.setMinConnectionsPerPartition(config.getIntConfig("bone.min_con",5));
		bcfg.setMaxConnectionsPerPartition(config.getIntConfig("bone.max_con",10));
		bcfg.setPartitionCount(config.getIntConfig("bone.part_count",1));
		// Timeout and retry delay are set in seconds and multiplied to milliseconds; the default
		// 30 gives 30000.
		bcfg.setConnectionTimeout(config.getIntConfig("bone.connect_timeout",30) * 1000);		//连接超时时间
		bcfg.setAcquireRetryAttempts(config.getIntConfig("bone.connect_retry_times",3));		//连接超时后重试次数
		bcfg.setAcquireRetryDelay(config.getIntConfig("bone.connect_retry_delay",30) * 1000);	//每次连接重试的延迟时间
		bcfg.setIdleConnectionTestPeriodInSeconds(config.getIntConfig("bone.idle_test_time",30));			//空闲连接检测周期，单位秒
		// Set in minutes: the default 1 becomes 1 * 1000 * 60 = 60000 milliseconds.
		bcfg.setIdleMaxAge(config.getIntConfig("bone.max_idle_time",1) * 1000 * 60);			//连接分区最大空闲时间单位为毫秒 默认1分钟
		
		ds = new BoneCPDataSource(bcfg);
		log.debug("BoneCP连接池初始化完成");
	}
	

	@Override
	public Connection getConnection() throws Exception {
		if(ds == null)throw new Exception("BoneCP连接池未初始化，请尝试重新启动进行初始化，如果仍然初始化失败请检查相关的配置是否正确");
		return ds.getConnection();
	}

	@Override
	protected void finalize() throws Throwable {
		log.debug("关闭BoneCP连接池");
		if(ds != null)ds.close(); 
	}
}
