package com.renletro.service.report.engine;

import java.util.List;

/**
 * 指标提供接口.
 */
public interface ISeriesProvider {
	
	/**
	 * 返回指标列表
	 * @param context 报表上下文
	 * @return 指标列表
	 * @throws ReportException 报表产生错误
	 */
	public  List<Series> getSerieses(ReportContext context) throws ReportException;
}
