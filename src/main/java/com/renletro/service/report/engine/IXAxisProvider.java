package com.renletro.service.report.engine;

import java.util.List;

/**
 * X轴提供接口.
 */
public interface IXAxisProvider {
	/**
	 * 返回X轴列表
	 * @param context 报表上下文
	 * @return X轴列表
	 * @throws ReportException 报表产生错误
	 */
	public  List<XAxis> getXAxises(ReportContext context) throws ReportException;
}
