/*
 * Wraps any business object for the process layer; here it can only be set.
 */
package com.renletro.bpm.bean;

/**
 * BPM对象Bean。在业务层获取并提交业务流前，先将业务中相关Bean转化封装为BpmBean
 */
public class BaseBpmBean {
	protected Object bpmObject;

	public void setBpmObject(Object bpmObject) {
		this.bpmObject = bpmObject;
	}

}
