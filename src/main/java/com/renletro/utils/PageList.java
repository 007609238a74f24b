package com.renletro.utils;

import java.io.Serializable;
import java.util.List;

/**
 * 分页查询结果: 分页信息及当前页的记录
 *
 */
public class PageList<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 分页信息 */
	private PageInfo pageInfo;

	/** 当前页的记录 */
	private List<T> list;

	public PageList() {
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
