package com.renletro.bpm.core;

import com.renletro.bpm.bean.DeploymentBean;
import com.renletro.bpm.exception.BpmException;

/**
 * 流程引擎部署接口
 */
public interface IBpmEngineDeployer {

	/**
	 * 部署流程定义
	 * @param deployment
	 * @return
	 * @throws BpmException
	 */
	public Boolean deployProcess(DeploymentBean deployment) throws BpmException;
	
	/**
	 * 取消部署
	 * @param deployment
	 * @param processDefId
	 * @param isOmittingCheck 省略检查
	 * @return
	 * @throws BpmException
	 */
	public Boolean unDeployProcess(DeploymentBean deployment, String processDefId, Boolean isOmittingCheck) throws BpmException;
}
