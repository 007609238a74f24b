/*
 * Base class for BPM Struts2 actions. Request binding fills the upload arrays, the data map and
 * the task through the setters, and each action instance carries its own engine. Its execute()
 * first has the engine build the request's context, then hands control to the parent's execute(),
 * so work run inside that call can find the engine there.
 */
package com.renletro.bpm.action;

import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.core.IBpmEngine;
import com.renletro.bpm.engine.activiti.core.ActivitiEngine;
import com.renletro.framework.struts2.BaseAction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * BPM Action 基类
 * <p>提供流程引擎实例、上传的流程部署文件、业务数据和当前任务。每次请求执行前，
 * 通过 {@link IBpmEngine#buildContext()} 把流程引擎放入本次请求的 BpmContext，
 * 供 Driver、任务完成检查器和各监听器通过 BpmContext.getContext().getEngine() 使用。</p>
 */
public abstract class BaseBpmAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * 流程引擎
	 */
	protected IBpmEngine bpmEngine = new ActivitiEngine();

	/**
	 * 上传的文件（部署流程时为 zip/bar 压缩包）
	 */
	protected File[] file;

	/**
	 * 上传文件的原始文件名，由 Struts2 按 fileFileName 注入
	 */
	protected String[] fileName;

	/**
	 * 上传文件的说明
	 */
	protected String[] notes;

	/**
	 * 业务数据（启动流程时作为流程变量），请求参数 data.xxx 会放入此Map
	 */
	protected Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * 当前操作的任务
	 */
	protected TaskBean taskBean;

	/**
	 * 执行请求前先建立本次请求的 BpmContext，并把流程引擎放入其中
	 */
	@Override
	public String execute() throws Exception {
		// Done before super.execute() so the context already exists while the parent runs the
		// request.
		bpmEngine.buildContext();
		return super.execute();
	}

	/**
	 * 未指定 method 时不做任何处理
	 */
	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}

	public File[] getFile() {
		return file;
	}

	public void setFile(File[] file) {
		this.file = file;
	}

	/**
	 * The getter and setter are named fileFileName although the field is fileName, so the property
	 * binds under that longer name.
	 */
	public String[] getFileFileName() {
		return fileName;
	}

	public void setFileFileName(String[] fileName) {
		this.fileName = fileName;
	}

	public String[] getNotes() {
		return notes;
	}

	public void setNotes(String[] notes) {
		this.notes = notes;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public TaskBean getTaskBean() {
		return taskBean;
	}

	public void setTaskBean(TaskBean taskBean) {
		this.taskBean = taskBean;
	}

}
