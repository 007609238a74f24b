/*
 * Carries deployment and process-definition data between callers and the engine layer: deploy id
 * and name, resource names, definition id, key, name and version, and the archive file to deploy.
 * Plain accessors hold the values as given. Which fields are filled depends on whether the bean
 * describes a deployment request or a queried definition.
 */
package com.renletro.bpm.bean;

import java.io.File;

/**
 * 流程部署Bean。部署时携带部署名称和部署文件（zip/bar），查询时携带流程定义信息。
 * bpmObject 中保存引擎的流程定义对象。
 */
public class DeploymentBean extends BaseBpmBean {

	/**
	 * 部署Id
	 */
	private String deployId;
	/**
	 * 部署名称
	 */
	private String deployName;
	/**
	 * 部署中的资源名称（下载资源时使用）
	 */
	private String resourceName;
	/**
	 * 流程定义Id
	 */
	private String procDefId;
	/**
	 * 流程定义Key
	 */
	private String procDefKey;
	/**
	 * 流程定义名称
	 */
	private String procDefName;
	/**
	 * 流程定义版本
	 */
	private int procDefVersion;
	/**
	 * 流程定义XML资源名称
	 */
	private String xmlName;
	/**
	 * 流程图资源名称
	 */
	private String diagramName;
	/**
	 * 待部署的文件（zip/bar 压缩包）
	 */
	private File deployFile;

	public String getDeployId() {
		return deployId;
	}

	public void setDeployId(String deployId) {
		this.deployId = deployId;
	}

	public String getDeployName() {
		return deployName;
	}

	public void setDeployName(String deployName) {
		this.deployName = deployName;
	}

	/**
	 * Holds one resource name to fetch, kept apart from xmlName and diagramName.
	 */
	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcDefKey() {
		return procDefKey;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	/**
	 * The version is a primitive int, so an unfilled bean reports 0 rather than null.
	 */
	public int getProcDefVersion() {
		return procDefVersion;
	}

	public void setProcDefVersion(int procDefVersion) {
		this.procDefVersion = procDefVersion;
	}

	public String getXmlName() {
		return xmlName;
	}

	public void setXmlName(String xmlName) {
		this.xmlName = xmlName;
	}

	public String getDiagramName() {
		return diagramName;
	}

	public void setDiagramName(String diagramName) {
		this.diagramName = diagramName;
	}

	/**
	 * Null until setDeployFile is called; the bean only holds the File reference and never opens
	 * or reads it.
	 */
	public File getDeployFile() {
		return deployFile;
	}

	public void setDeployFile(File deployFile) {
		this.deployFile = deployFile;
	}

}
