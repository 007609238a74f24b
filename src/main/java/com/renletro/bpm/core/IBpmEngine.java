/*
 * Groups one engine's deployer, driver, querier and security checker, and builds its BpmContext.
 */
package com.renletro.bpm.core;

/**
 * 流程引擎接口
 */
public interface IBpmEngine {

	public IBpmEngineDeployer getDeployer();
	public IBpmEngineDriver getDriver();
	public IBpmEngineQuerier getQuerier();
	public IBpmSecurityChecker getSecurityChecker();
	
	public BpmContext buildContext();
}
