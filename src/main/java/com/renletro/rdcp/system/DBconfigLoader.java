/*
 * Registers database connection profiles with DBManager from RDC_SYS_DBCONFIG rows whose
 * default_flag is 1, keyed by sys_code. loadDBconfig refreshes either every such system or just
 * one. Each refresh removes the old profile before adding the new one, so the profile is replaced
 * rather than duplicated.
 */
package com.renletro.rdcp.system;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.rdcp.entity.DBConfig;

import java.util.List;
import java.util.Properties;

public class DBconfigLoader {

	//加载数据库配置,未指定系统时加载所有系统的配置
	public static void loadDBconfig(String sys) throws Exception {
		DBConfig dbc = null;
		if(null==sys||"".equals(sys)){
			//加载所有系统的数据库配置
			List<DBConfig> list = getDBConfigList();
			if(list.size()>0){
				for(int i=0;i<list.size();i++){
					DBConfig d = list.get(i);
					Properties p = setProperties(d);
					DBManager.removeProfile( d.getSys_code());
					DBManager.addProfile(p,d.getSys_code());
				}
				
			}
		}else{
			//只重新加载该系统的数据库配置
			dbc = QueryRunner.queryBean("SELECT * FROM RDC_SYS_DBCONFIG WHERE sys_code = ? and default_flag = 1", new Object[]{sys}, DBConfig.class);
			if(null!=dbc){
				Properties p = setProperties(dbc);
				DBManager.removeProfile(sys);
				DBManager.addProfile(p, sys);
			}else{
				// A named system with no default row is an error, unlike the all-systems path,
				// where an empty list simply loads nothing.
				throw new Exception("当前系统没有可用的数据库配置。");
			}
		}
	}
	//获取默认系统数据库配置
	private static List<DBConfig> getDBConfigList() throws Exception {
		String sql = "SELECT * FROM RDC_SYS_DBCONFIG WHERE default_flag = 1";
		List<DBConfig> list = QueryRunner.queryBeanList(sql, new Object[]{}, DBConfig.class);
		return list;
	}
	//获取某个系统的数据库配置
	public static DBConfig getDBConfig(String syscode) throws Exception{
		List<DBConfig> list = getDBConfigList();
		for(DBConfig config:list){
			// Only default rows are searched and the match is case-sensitive; null is returned
			// when no system code matches.
			if(config.getSys_code().equals(syscode))
				return config;
		}
		return null;
	}
	/**
	 * 设置数据库属性
	 * @param d 数据库配置表中的配置信息
	 * @return properties对象
	 */
	private static Properties setProperties(DBConfig d) {
		// Every value comes straight from the row, and a null column makes setProperty throw
		// NullPointerException because Properties rejects null values.
		Properties properties = new Properties();
		properties.setProperty("dbms", d.getDb_type());
		properties.setProperty("version", d.getDb_version());
		properties.setProperty("connecttype", "jdbc");
		properties.setProperty("driver_class", d.getDriver_class());
		properties.setProperty("url", d.getDb_url());
		properties.setProperty("username", d.getDb_user());
		properties.setProperty("password", d.getDb_password());
		return properties;
	}
}
