/*
 * Configures a standalone Activiti engine from the platform's database settings. The configuration
 * covers the JDBC connection, schema auto-update, a disabled job executor, no built-in identity
 * tables, a custom expression manager over the configured beans and a post-parse listener.
 * ActivitiBaseEngine builds its shared engine from an instance of this class.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.engine.activiti.util.expression.ActivitiExpressionManager;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.utils.ResourceConfig;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.impl.bpmn.parser.BpmnParseListener;
import org.activiti.engine.impl.cfg.StandaloneProcessEngineConfiguration;

/**
 * ActivitiEngineConfiguration
 * <p>流程引擎参数配置文件</p>
 */
public class ActivitiEngineConfiguration extends
		StandaloneProcessEngineConfiguration {
	public ActivitiEngineConfiguration() {
		// Each JDBC setting falls back to an empty string when its key is absent from the database
		// config.
		ResourceConfig dbCfg = DBManager.getConfig();
		setJdbcDriver(dbCfg.getConfig("driver_class", ""));
		setJdbcUrl(dbCfg.getConfig("url", ""));
		setJdbcUsername(dbCfg.getConfig("username", ""));
		setJdbcPassword(dbCfg.getConfig("password", ""));
		// MariaDB (the stand-in for Oracle here) speaks MySQL's dialect; Activiti knows it only by MySQL's name
		databaseTypeMappings.setProperty("MariaDB", "mysql");
		// 设置创建表的方式，如果未创建将会自动创建需要的表。如果已经有表，则对其进行检查和升级
		setDatabaseSchemaUpdate("true");
		// With the job executor off, this engine does not execute timer or async jobs.
		setJobExecutorActivate(false);
		// 设置流程模块不使用引擎自带的用户管理模块
		setDbIdentityUsed(false);
		
		// The beans must exist before the expression manager is built, because the manager is
		// handed getBeans(). initBeans is called only when no beans were set.
		if (beans == null) {
			initBeans();
		}
		
		// This must run before the post-parse handlers are set, because the parse listener is
		// given getExpressionManager().
		setExpressionManager(new ActivitiExpressionManager(getBeans()));
		
		//通过监听器对流程部署脚本进行解析得到与平台兼容的流程定义信息
		this.setPostBpmnParseHandlers(org.activiti.engine.impl.bpmn.parser.BpmnParseListenerHandler.handlersFor(getPostBpmParseListeners()));
	}
	
	/**
	 * 获取流程定义文件解析器
	 * 
	 * @return List<BpmnParseListener>
	 */
	private List<BpmnParseListener> getPostBpmParseListeners() {
		// Holds the single ActivitiPostBpmnParseListener, which handlersFor converts into
		// post-parse handlers.
		List<BpmnParseListener> listeners = new ArrayList<BpmnParseListener>();
		listeners.add(new ActivitiPostBpmnParseListener(getExpressionManager()));
		return listeners;
	}
	
	public static void main(String[] args) {
		// Builds an engine from this configuration. With schema update set to true, this creates
		// or upgrades the tables in the configured database.
		ProcessEngineConfiguration bpmConfig = new ActivitiEngineConfiguration();
		bpmConfig.buildProcessEngine();
	}
}
