package com.renletro.service.report.engine;

import java.util.Map;

/**
 * 指标分组提供接口.
 */
public interface ISeriesGroupProvider {
	
	/**
	 * 返回指标的结构(第二行)
	 * @param context 报表上下文
	 * @return 指标结构
	 * @throws ReportException 报表产生错误
	 */
	public  Map<String,String[]> getGroupStruct(ReportContext context) throws ReportException;
}
