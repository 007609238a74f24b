/*
 * Builds one Activiti process engine from ActivitiEngineConfiguration during class initialisation.
 * It exposes the engine's services as shared static fields, with protected getters, so every
 * subclass and instance works against the same engine.
 */
package com.renletro.bpm.engine.activiti.core;

import org.activiti.engine.FormService;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;

public class ActivitiBaseEngine {
	/**
	 * Initialisation order matters here: the configuration must exist before buildProcessEngine
	 * runs, and each service field reads bpmEngine. A failure at this point surfaces as
	 * ExceptionInInitializerError on first use of the class.
	 */
	public static ActivitiEngineConfiguration configuration = new ActivitiEngineConfiguration();
	public static ProcessEngine bpmEngine = configuration.buildProcessEngine();
	public static RepositoryService repositoryService = bpmEngine
			.getRepositoryService();
	public static IdentityService identityService = bpmEngine
			.getIdentityService();
	public static RuntimeService runtimeService = bpmEngine.getRuntimeService();
	public static TaskService taskService = bpmEngine.getTaskService();
	public static FormService formService = bpmEngine.getFormService();
	public static HistoryService historyService = bpmEngine
			.getHistoryService();

	/**
	 * Returns the shared static service, not a per-instance one.
	 */
	protected RepositoryService getRepositoryService() {
		return ActivitiBaseEngine.repositoryService;
	}

	protected IdentityService getIdentityService() {
		return ActivitiBaseEngine.identityService;
	}

	protected RuntimeService getRuntimeService() {
		return ActivitiBaseEngine.runtimeService;
	}

	protected TaskService getTaskService() {
		return ActivitiBaseEngine.taskService;
	}

	protected FormService getFormService() {
		return ActivitiBaseEngine.formService;
	}

	protected HistoryService getHistoryService() {
		return ActivitiBaseEngine.historyService;
	}
}
