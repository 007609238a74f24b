/*
 * Deploys and removes process definitions through the shared Activiti repository service.
 * Deploying reads the bean's deploy file as a zip stream, registers it under the bean's deploy
 * name and logs the new deployment's id and name. The stream is closed whether or not deployment
 * succeeds. Undeploying deletes by deploy id, optionally cascading, and logs the given reason.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.bean.DeploymentBean;
import com.renletro.bpm.core.IBpmEngineDeployer;
import com.renletro.bpm.exception.BpmException;
import com.renletro.bpm.exception.DeploymentFileNotFoundException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.activiti.engine.repository.Deployment;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 流程部署，流程部署驱动
 */
public class ActivitiEngineDeployer extends ActivitiBaseEngine implements
		IBpmEngineDeployer {

	private static Log log = LogFactory.getLog(ActivitiEngineDeployer.class);
	
	@Override
	public Boolean deployProcess(DeploymentBean deploy) throws BpmException {
		
		// Declared outside the try so the finally block can close it. It stays null if opening the
		// file fails.
		ZipInputStream zipInputStream = null;
		try {
			//获取部署文件
			zipInputStream = new ZipInputStream(
					new FileInputStream(deploy.getDeployFile()));
			//添加部署文件到流程引擎
			Deployment dep = repositoryService.createDeployment()
					.name(deploy.getDeployName())
					.addZipInputStream(zipInputStream).deploy();
			log.info(
					new StringBuilder("[activiti流程发布成功]").append("流程定义ID:")
							.append(dep.getId()).append(";流程定义名称:")
							.append(dep.getName()).toString());
			return true;
		} catch (FileNotFoundException e) {
			// A missing file becomes DeploymentFileNotFoundException carrying the deploy file.
			// Other runtime failures from the engine propagate unchanged.
			throw new DeploymentFileNotFoundException(new StringBuilder(
					"[activiti流程部署失败:找不到流程定义文件]").append(e.toString()).toString(),
					deploy.getDeployFile());
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					// A close failure is only logged, so it cannot replace the method's result or
					// exception.
					log.warn(e.toString());
				}
			}
		}
	}
	
	@Override
	public Boolean unDeployProcess(DeploymentBean deployment, String reason,
			Boolean cascade) throws BpmException {
		// cascade is unboxed here, so it must not be null. When it is true, Activiti also removes
		// the runtime and history data of the deployment's process instances.
		repositoryService.deleteDeployment(deployment.getDeployId(), cascade);
		log.info(new StringBuilder("[activiti流程删除成功]").append("流程定义ID:")
				.append(deployment.getDeployId()).append(";")
				.append("删除原因:").append(reason).toString());
		
		
		// Returns true whenever deleteDeployment returns. Failures surface as exceptions from the
		// engine, never as false.
		return true;
	}

}
