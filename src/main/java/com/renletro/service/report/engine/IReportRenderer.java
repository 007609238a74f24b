package com.renletro.service.report.engine;

/**
 * 报表渲染接口
 */
public interface IReportRenderer<T> {
	/**
	 * 对报表数据集进行渲染
	 * 
	 * @param dataset
	 *            报表数据集
	 * @param context
	 *            报表上下文
	 * @return 报表渲染结果数据结构
	 * @throws ReportException
	 *             报表产生错误
	 */
	public T renderReport(ReportDataSet dataset, ReportContext context) throws ReportException;
}
