/*
 * Implements IBpmEngine by bundling Activiti-backed deployer, driver, querier and security checker
 * objects, each created once per ActivitiEngine instance and returned unchanged by its getter.
 * buildContext binds this engine to the current BpmContext.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.core.IBpmEngine;
import com.renletro.bpm.core.IBpmEngineDeployer;
import com.renletro.bpm.core.IBpmEngineDriver;
import com.renletro.bpm.core.IBpmEngineQuerier;
import com.renletro.bpm.core.IBpmSecurityChecker;
import com.renletro.bpm.exception.BpmException;

/**
 * ActivitiEngine
 * <p>提供BPM流程引擎访问实例和BPM上下文实例</p>
 */
public class ActivitiEngine implements IBpmEngine {
	
	/**
	 * Creating the deployer initialises ActivitiBaseEngine, which builds the shared process engine
	 * on first use.
	 */
	protected IBpmEngineDeployer deployer = new ActivitiEngineDeployer();
	protected IBpmEngineDriver driver = new ActivitiEngineDriver();
	protected IBpmEngineQuerier querier = new ActivitiEngineQuerier();
	protected IBpmSecurityChecker security = new ActivitiSecurityChecker();

	public ActivitiEngine() {
	}

	@Override
	public IBpmEngineDeployer getDeployer() {
		return deployer;
	}

	@Override
	public IBpmEngineDriver getDriver() {
		return driver;
	}

	@Override
	public IBpmEngineQuerier getQuerier() {
		return querier;
	}

	@Override
	public IBpmSecurityChecker getSecurityChecker() {
		return security;
	}
	
	public static void main(String[] args) throws BpmException {
		
	}

	@Override
	public BpmContext buildContext() {
		// Stores this engine on whatever context BpmContext.getContext() returns, and returns that
		// same object.
		BpmContext context = BpmContext.getContext();
		context.setEngine(this);
		return context;
	}

}
