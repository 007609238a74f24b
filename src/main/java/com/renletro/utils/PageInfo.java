package com.renletro.utils;

import java.io.Serializable;

import javax.servlet.ServletRequest;

/**
 * 分页信息<br>
 * page: 当前页(从1开始); pageSize: 每页记录数; totalCount: 总记录数(由分页查询设置);
 * pageCount: 总页数(按totalCount和pageSize计算); startIndex: 当前页第一条记录的序号(从0开始);
 * orderField/orderType: 排序字段及排序方式(ASC/DESC),由QueryRunner.processOrderClause校验后追加到SQL
 *
 */
public class PageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 默认每页记录数,与框架参数default-pagesize的默认值一致 */
	public static final int DEFAULT_PAGE_SIZE = 15;

	/** 当前页,从1开始 */
	private int page = 1;

	/** 每页记录数 */
	private int pageSize = DEFAULT_PAGE_SIZE;

	/** 总记录数 */
	private int totalCount = 0;

	/** 排序字段 */
	private String orderField;

	/** 排序方式: ASC/DESC */
	private String orderType;

	public PageInfo() {
	}

	/**
	 * 从请求参数中读取分页信息<br>
	 * 当前页: page<br>
	 * 每页记录数: pageSize, 其次rows(EasyUI表格), 最后_pageSize(未传时DataSourceFilter设置的默认值)<br>
	 * 排序字段: orderField, 其次sort(EasyUI表格); 排序方式: orderType, 其次order(EasyUI表格)<br>
	 * 参数不存在或不是合法数字时保持原值
	 */
	public void getInfoFromRequest(ServletRequest request) {
		if (request == null) {
			return;
		}
		Integer p = toInt(request.getParameter("page"));
		if (p != null) {
			setPage(p.intValue());
		}

		Integer size = toInt(request.getParameter("pageSize"));
		if (size == null) {
			size = toInt(request.getParameter("rows"));
		}
		if (size == null) {
			size = toInt(request.getParameter("_pageSize"));
		}
		if (size != null) {
			setPageSize(size.intValue());
		}

		String field = trimToNull(request.getParameter("orderField"));
		if (field == null) {
			field = trimToNull(request.getParameter("sort"));
		}
		if (field != null) {
			orderField = field;
		}
		String type = trimToNull(request.getParameter("orderType"));
		if (type == null) {
			type = trimToNull(request.getParameter("order"));
		}
		if (type != null) {
			orderType = type;
		}
	}

	public int getPage() {
		return page;
	}

	/**
	 * 设置当前页,小于1时按第1页处理
	 */
	public void setPage(int page) {
		this.page = page < 1 ? 1 : page;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * 设置每页记录数,小于1时为0,表示不分页(见OraclePageQuery、DB2PageQuery)
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize < 1 ? 0 : pageSize;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount < 0 ? 0 : totalCount;
	}

	/**
	 * 总页数,没有记录时为0,不分页时为1
	 */
	public int getPageCount() {
		if (totalCount == 0) {
			return 0;
		}
		if (pageSize <= 0) {
			return 1;
		}
		return (totalCount + pageSize - 1) / pageSize;
	}

	/**
	 * 当前页第一条记录的序号,从0开始,不分页时为0
	 */
	public int getStartIndex() {
		return pageSize <= 0 ? 0 : (page - 1) * pageSize;
	}

	public String getOrderField() {
		return orderField;
	}

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	private static Integer toInt(String s) {
		s = trimToNull(s);
		if (s == null) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static String trimToNull(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		return s.length() == 0 ? null : s;
	}
}
