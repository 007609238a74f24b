package com.renletro.service.report.engine;

/**
 * 报表数据源接口.
 */
public interface IReportDataSource {
	/**
	 * 根据上下文中的参数配置，获取报表数据集合.
	 * 
	 * @param context
	 *            报表上下文
	 * @return 报表数据集合
	 * @throws ReportException
	 *             报表产生错误
	 */
	public ReportDataSet getReportDataSet(ReportContext context) throws ReportException;
}
