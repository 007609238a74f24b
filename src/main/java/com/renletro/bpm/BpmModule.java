/*
 * Registers the workflow module with the framework: init adds a business-key expression processor
 * and two variable adapters, and getName supplies the module's display label.
 */
package com.renletro.bpm;

import com.renletro.bpm.engine.activiti.util.expression.ActivitiActVariableAdapter;
import com.renletro.bpm.engine.activiti.util.expression.ActivitiVariableAdapter;
import com.renletro.bpm.query.BpmBusinessKeyProcessor;
import com.renletro.framework.commonquery.proc.ProcessorHelper;
import com.renletro.framework.module.IModule;
import com.renletro.framework.var.VariableFactory;

/**
 * 工作流模块初始化
 * 
 */
public class BpmModule implements IModule {

	@Override
	public String getName() {
		return "工作流";
	}

	@Override
	public void init() {
		// 注册表达式处理器
		ProcessorHelper.registerProcessor(new BpmBusinessKeyProcessor());
		
		// Both adapters go to the same VariableFactory instance, one after the other.
		VariableFactory.instance().registerAdapter(new ActivitiVariableAdapter());
		VariableFactory.instance().registerAdapter(new ActivitiActVariableAdapter());
	}

}
