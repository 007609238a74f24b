package com.renletro.framework;

import java.io.Serializable;

/**
 * 查询条件对象（Example）的基类，保存分页信息。
 * 子类提供 and字段名EqualTo/Like/Between 等条件方法，ExampleUtil 通过反射调用它们。
 */
public class BaseExampleObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 页号 */
	private int pageNumber;

	/** 每页记录数 */
	private int pageSize;

	/** 总记录数 */
	private int totalNum;

	/**
	 * 设置分页位置
	 * 
	 * @param pageNumber 页号
	 * @param pageSize 每页记录数
	 */
	public void setPosition(int pageNumber, int pageSize) {
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
}
